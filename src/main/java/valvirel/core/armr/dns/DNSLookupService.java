package valvirel.core.armr.dns;

/**
 * for checking allowance of DNS lookups
 */
public interface DNSLookupService {

    /**
     * Returns true when a lookup of host may proceed.
     */
    boolean isLookupAllowed(String host);
}
