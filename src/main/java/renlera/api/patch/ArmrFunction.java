package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The owner uses slashes as in a descriptor, e.g. "a/b/C.run(I)V".
 */
public interface ArmrFunction extends ArmrObject {
    /**
     * The patched method as "owner.name(descriptor)", e.g. "a/b/C.run(I)V".
     */
    ArmrString getFunctionName();

    /**
     * The accepted class checksum prefixes; empty when any class is accepted.
     */
    ArmrList getChecksums();
}
