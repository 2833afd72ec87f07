package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The database an sql rule applies to, with its settings.
 */
public interface ArmrVendor extends ArmrObject {
    /**
     * The database vendor, or {@code any}.
     */
    ArmrConstant getName();

    /**
     * The vendor settings, as constants.
     */
    ArmrList getOptions();
}
