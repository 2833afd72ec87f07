package renlera.impl.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.sql.ArmrVendor;
import renlera.impl.core.AbstractArmrObject;

/**
 * The database vendor of an SQL rule with its settings. The name may be the constant any.
 */
public final class ArmrVendorImpl extends AbstractArmrObject implements ArmrVendor {
    private final ArmrConstant name;
    private final ArmrList options;

    /**
     * @param name the vendor, or {@code any}
     * @param options the vendor settings, as constants
     */
    public ArmrVendorImpl(ArmrConstant name, ArmrList options) {
        // Both parts go to the base constructor, name first.
        super(name, options);
        this.name = name;
        this.options = options;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public ArmrList getOptions() {
        return options;
    }
}
