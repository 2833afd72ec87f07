package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

public interface ArmrHttpOpenRedirectConfiguration extends ArmrObject {
    /**
     * The hosts redirects may go to; empty means any host.
     */
    ArmrList getHosts();

    ArmrBoolean shouldExcludeSubdomains();
}
