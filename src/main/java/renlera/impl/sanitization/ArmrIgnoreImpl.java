package renlera.impl.sanitization;

import renlera.api.ArmrList;
import renlera.api.sanitization.ArmrIgnore;
import renlera.impl.core.AbstractArmrObject;

/**
 * What a sanitization rule leaves untouched.
 */
public final class ArmrIgnoreImpl extends AbstractArmrObject implements ArmrIgnore {
    private final ArmrList attribute;
    private final ArmrList payload;

    /**
     * @param attribute the attribute names left alone, as strings
     * @param payload the payloads left alone, as strings
     */
    public ArmrIgnoreImpl(ArmrList attribute, ArmrList payload) {
        super(attribute, payload);
        this.attribute = attribute;
        this.payload = payload;
    }

    /**
     * Entries are strings. An empty list leaves no attribute alone.
     */
    @Override
    public ArmrList getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getPayload() {
        return payload;
    }
}
