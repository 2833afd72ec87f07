package renlera.impl.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.impl.core.AbstractArmrObject;

/**
 * The APIs a rule is restricted to.
 */
public final class ArmrApiFilterImpl extends AbstractArmrObject implements ArmrApiFilter {
    private final ArmrBoolean allTargets;
    private final ArmrList urlPatterns;

    /**
     * @param allTargets whether the rule applies within any request
     * @param urlPatterns the URL patterns of the APIs, empty when allTargets is TRUE
     */
    public ArmrApiFilterImpl(ArmrBoolean allTargets, ArmrList urlPatterns) {
        // Both values go to the base, so filters with an equal flag and equal patterns are equal.
        super(allTargets, urlPatterns);
        this.allTargets = allTargets;
        this.urlPatterns = urlPatterns;
    }

    @Override
    public ArmrBoolean onAllTargets() {
        return allTargets;
    }

    @Override
    public ArmrList getUrlPatterns() {
        return urlPatterns;
    }
}
