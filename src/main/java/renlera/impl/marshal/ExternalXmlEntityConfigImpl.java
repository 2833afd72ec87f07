package renlera.impl.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.AbstractArmrObject;

/**
 * External XML entity settings of a marshal rule.
 */
public final class ExternalXmlEntityConfigImpl extends AbstractArmrObject implements ExternalXmlEntityConfig {
    private final ArmrList uris;
    private final ArmrInteger referenceLimit;
    private final ArmrInteger referenceExpansionLimit;

    /**
     * @param uris the trusted entity URIs
     * @param referenceLimit the entity reference limit, 0 when not set
     * @param referenceExpansionLimit the entity expansion limit, 0 when not set
     */
    public ExternalXmlEntityConfigImpl(ArmrList uris, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
        super(uris, referenceLimit, referenceExpansionLimit);
        this.uris = uris;
        this.referenceLimit = referenceLimit;
        this.referenceExpansionLimit = referenceExpansionLimit;
    }

    @Override
    public ArmrList getUris() {
        return uris;
    }

    /**
     * 0 means no limit was set, not a limit of zero references.
     */
    @Override
    public ArmrInteger getReferenceLimit() {
        return referenceLimit;
    }

    /**
     * As with the reference limit, 0 means unset.
     */
    @Override
    public ArmrInteger getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }
}
