/*
 * Tests whether an IPv4 address packed into an int falls inside a CIDR block. The factory turns a
 * prefix length into a mask with NetworkUtils.fillHighBits, and the constructor stores the network
 * address already masked, so each check costs one AND and one compare.
 */
package valvirel.core.armr.socket;

import valvirel.core.utils.NetworkUtils;

class CidrMatcher {

    static CidrMatcher fromAddressAndMaskLength(int cidrAddress, int maskLength) {
        // Lengths outside 0 to 32 are rejected before any mask is built, so an instance always
        // holds a mask derived from a valid prefix length.
        if (maskLength < 0 || maskLength > 32) {
            throw new IllegalArgumentException("Invalid mask length: " + maskLength);
        }
        int cidrMask = NetworkUtils.fillHighBits(maskLength);
        return new CidrMatcher(cidrAddress, cidrMask);
    }

    private final int cidrAddress;
    private final int cidrMask;

    private CidrMatcher(int cidrAddress, int cidrMask) {
        // Clearing the bits outside the mask here lets matches compare the masked input directly;
        // without it, a block given with host bits set would never match anything.
        this.cidrAddress = cidrAddress & cidrMask;
        this.cidrMask = cidrMask;
    }

    boolean contains(int ipV4Adress) {
        return matches(ipV4Adress, cidrAddress, cidrMask);
    }

    /**
     * The cidrAddress passed in must already be masked with cidrMask, as the constructor
     * guarantees for contains.
     */
    static boolean matches(int address, int cidrAddress, int cidrMask) {
        return (address & cidrMask) == cidrAddress;
    }

}
