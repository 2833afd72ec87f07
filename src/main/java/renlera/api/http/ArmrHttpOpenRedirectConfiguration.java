package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

public interface ArmrHttpOpenRedirectConfiguration extends ArmrObject {
    /**
     * The redirect targets the rule governs, its action deciding whether a redirect to them is
     * refused, reported or let through; empty means every target that no other rule names.
     */
    ArmrList getHosts();

    /**
     * The result is TRUE or FALSE, so it can be tested by identity.
     */
    ArmrBoolean shouldExcludeSubdomains();
}
