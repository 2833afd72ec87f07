package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrFunction;
import renlera.impl.core.AbstractArmrObject;

/**
 * The method a patch applies to.
 */
public final class ArmrFunctionImpl extends AbstractArmrObject implements ArmrFunction {
    private final ArmrString functionName;
    private final ArmrList checksums;

    /**
     * @param functionName the method as "owner.name(descriptor)"
     * @param checksums the accepted class checksum prefixes, empty for any class
     */
    public ArmrFunctionImpl(ArmrString functionName, ArmrList checksums) {
        // functionName is kept as text, e.g. "A.run()V". Nothing here parses or checks it.
        super(functionName, checksums);
        this.functionName = functionName;
        this.checksums = checksums;
    }

    @Override
    public ArmrString getFunctionName() {
        return functionName;
    }

    /**
     * An empty list accepts a class with any checksum.
     */
    @Override
    public ArmrList getChecksums() {
        return checksums;
    }
}
