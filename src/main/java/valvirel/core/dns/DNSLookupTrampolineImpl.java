/*
 * Gates DNS resolution behind DNSLookupService. Each override asks isLookupAllowed about the host
 * name or textual address, and delegates to the InetAddress or name-service accessor only when the
 * lookup is allowed. Forward lookups and canonical-name lookups fail with UnknownHostException
 * when refused. A refused reverse lookup in getHostFromNameServiceImpl instead falls back to the
 * literal address.
 */
package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.dns.DNSLookupService;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;

public final class DNSLookupTrampolineImpl extends DNSLookupTrampolineSPI {
    private final DNSLookupService dnsLookupService;

    public DNSLookupTrampolineImpl(DNSLookupService dnsLookupService) {
        this.dnsLookupService = dnsLookupService;
    }

    /**
     * Throws the message the name service gives for an unresolvable host, so a refused lookup
     * looks to callers like an ordinary failed resolution.
     */
    private void verifyDNSLookupIsAllowed(String host) throws UnknownHostException {
        if (!dnsLookupService.isLookupAllowed(host)) {
            throw new UnknownHostException(host + ": Name or service not known");
        }
    }

    @Override
    protected Object getByNameImpl(String host) throws UnknownHostException {
        verifyDNSLookupIsAllowed(host);
        return InetAddressAccess.get().getByName(host);
    }

    @Override
    protected Object[] getAllByNameImpl(String host) throws UnknownHostException {
        verifyDNSLookupIsAllowed(host);
        return InetAddressAccess.get().getAllByName(host);
    }

    @Override
    protected String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException {
        String host = InetAddressAccess.get().getHostAddress(inetAddress);
        verifyDNSLookupIsAllowed(host);
        return InetAddressAccess.get().getCanonicalHostName(inetAddress);
    }

    @Override
    protected String getHostFromNameServiceImpl(Object inetAddress, boolean checkSecurityMangerConnect) {
        String host = InetAddressAccess.get().getHostAddress(inetAddress);
        if (!dnsLookupService.isLookupAllowed(host)) {
            // A refusal here does not throw; the caller gets the address text as the host name.
            return host;
        }
        return InetAddressAccess.get().getHostFromNameService(inetAddress, checkSecurityMangerConnect);
    }

    @Override
    protected Object[] lookupAllHostAddrImpl(Object dnsNameService, String host) throws UnknownHostException {
        if (!dnsLookupService.isLookupAllowed(host)) {
            throw new UnknownHostException(host + ": Name or service not known");
        }
        return DNSNameServiceAccess.get().lookupAllHostAddr(dnsNameService, host);
    }
}
