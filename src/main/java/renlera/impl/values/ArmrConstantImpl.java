/*
 * Wraps one keyword as a rule language constant whose printed form is the bare keyword.
 */
package renlera.impl.values;

import renlera.api.ArmrConstant;
import renlera.impl.core.AbstractArmrObject;

public final class ArmrConstantImpl extends AbstractArmrObject implements ArmrConstant {
    private final String keyword;

    /**
     * @param keyword the keyword, e.g. "same-origin"
     */
    public ArmrConstantImpl(String keyword) {
        super(keyword);
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // No quotes are added, so the keyword "same-origin" prints as same-origin.
        return keyword;
    }
}
