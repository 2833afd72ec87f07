package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.http.ArmrHttpOpenRedirectConfiguration;
import renlera.impl.core.AbstractArmrObject;

/**
 * Where redirects may go.
 */
public final class ArmrHttpOpenRedirectConfigurationImpl extends AbstractArmrObject implements ArmrHttpOpenRedirectConfiguration {
    private final ArmrList hosts;
    private final ArmrBoolean excludeSubdomains;

    /**
     * @param hosts the hosts redirects may go to, empty for any host
     * @param excludeSubdomains whether subdomains of those hosts are refused
     */
    public ArmrHttpOpenRedirectConfigurationImpl(ArmrList hosts, ArmrBoolean excludeSubdomains) {
        super(hosts, excludeSubdomains);
        this.hosts = hosts;
        this.excludeSubdomains = excludeSubdomains;
    }

    /**
     * An empty list allows any host, not none.
     */
    @Override
    public ArmrList getHosts() {
        return hosts;
    }

    /**
     * With true, only the listed hosts themselves match; with false, their subdomains also match.
     */
    @Override
    public ArmrBoolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }
}
