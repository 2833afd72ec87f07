package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The limits of external XML entities. The value 0 means no limit was set.
 */
public interface ExternalXmlEntityConfig extends ArmrObject {
    /**
     * The trusted entity URIs.
     */
    ArmrList getUris();

    /**
     * 0 when not set.
     */
    ArmrInteger getReferenceLimit();

    /**
     * 0 when not set.
     */
    ArmrInteger getReferenceExpansionLimit();
}
