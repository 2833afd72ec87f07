package renlera.api.rapidpatch;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public interface RapidPatchClass extends ArmrObject {
    /**
     * The name of the class that the patch body applies to.
     */
    ArmrString getName();

    /**
     * The gzipped patch, in base64.
     */
    ArmrString getBodyBase64();
}
