package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A block of code with its language and imports.
 */
public interface ArmrCode extends ArmrObject {
    /**
     * The import strings; null when the block declares none.
     */
    ArmrList getImports();

    /**
     * A keyword constant, compared by value. The imports may be null, not empty.
     */
    ArmrConstant getLanguage();

    ArmrString getSourceCode();
}
