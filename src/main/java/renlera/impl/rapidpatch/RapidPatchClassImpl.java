/*
 * Pairs a patched class name with its patch body as an immutable value. Both go to the
 * AbstractArmrObject constructor and come back unchanged through the getters.
 */
package renlera.impl.rapidpatch;

import renlera.api.ArmrString;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.impl.core.AbstractArmrObject;

public final class RapidPatchClassImpl extends AbstractArmrObject implements RapidPatchClass {
    private final ArmrString name;
    private final ArmrString bodyBase64;

    /**
     * @param name the patched class
     * @param bodyBase64 the gzipped patch, in base64
     */
    public RapidPatchClassImpl(ArmrString name, ArmrString bodyBase64) {
        super(name, bodyBase64);
        this.name = name;
        this.bodyBase64 = bodyBase64;
    }

    @Override
    public ArmrString getName() {
        return name;
    }

    @Override
    public ArmrString getBodyBase64() {
        // The text is still base64 of gzipped data, so callers must decode it and then decompress
        // it before use.
        return bodyBase64;
    }
}
