package valvirel.core.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import valvirel.core.access.InetAddressAccess;

public final class NetworkUtils {

    private static final int IP4_ADDRESS_LENGTH = 4;
    private static final int MAX_DOMAIN_NAME_LENGTH = 253;
    private static final int MAX_DOMAIN_LABEL_LENGTH = 63;

    private NetworkUtils() {
    }

    /**
     * An int with the top maskLength bits set, the network mask of a CIDR prefix of that length;
     * 0 gives 0 and 32 gives all bits.
     */
    public static int fillHighBits(int maskLength) {
        // Java takes shift counts mod 32, so -1 << 32 would stay -1; that is why 0 is handled
        // apart. For example, 24 gives -1 << 8 = 0xFFFFFF00, which is 255.255.255.0.
        return maskLength == 0 ? 0 : -1 << (32 - maskLength);
    }

    public static String hostPortToString(String host, int port) {
        return host + ':' + port;
    }

    /**
     * Dotted decimal form, each byte read unsigned.
     */
    public static String ip4AddressToString(byte[] address) {
        if (address == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(15);
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            // Without the mask, the byte 0xC8 would print as -56 instead of 200.
            builder.append(address[i] & 0xFF);
        }
        return builder.toString();
    }

    /**
     * The four bytes in network order, the first byte in the highest bits.
     */
    public static int ip4ByteArrayToInt(byte[] address) {
        return ByteUtils.intValue(address);
    }

    /**
     * Compares the last two labels of both host names, ignoring case, so "a.example.com" and
     * "b.example.com" share a root domain.
     */
    public static boolean isSameRootDomain(String host1, String host2) {
        if (host1 == null || host2 == null) {
            return false;
        }
        return getRootDomain(host1).equals(getRootDomain(host2));
    }

    private static String getRootDomain(String host) {
        String name = StringUtils.trimCharacter(host.trim().toLowerCase(Locale.ENGLISH), '.');
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) {
            return name;
        }
        // With a single dot, rootStart is -1 and the whole name is kept: "example.com" stays as it
        // is, while "a.b.example.com" becomes "example.com".
        int rootStart = name.lastIndexOf('.', lastDot - 1);
        return name.substring(rootStart + 1);
    }

    /**
     * Dot-separated labels of letters, digits and hyphens, 1 to 63 characters each, not starting
     * or ending with a hyphen, at most 253 characters in all; the last label must not be numeric.
     */
    public static boolean isValidDomainName(String name) {
        if (name == null || name.length() == 0 || name.length() > MAX_DOMAIN_NAME_LENGTH) {
            return false;
        }
        // Limit -1 keeps empty labels, so "a..b" and the trailing dot in "a.b." fail the
        // empty-label check.
        String[] labels = name.split("\\.", -1);
        for (String label : labels) {
            if (!isValidDomainLabel(label)) {
                return false;
            }
        }
        return !StringUtils.isUnsignedInteger(labels[labels.length - 1]);
    }

    private static boolean isValidDomainLabel(String label) {
        int length = label.length();
        // The length test comes first, so charAt never runs on an empty label.
        if (length == 0 || length > MAX_DOMAIN_LABEL_LENGTH || label.charAt(0) == '-' || label.charAt(length - 1) == '-') {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = label.charAt(i);
            // Only ASCII is accepted, so underscores and non-ASCII letters fail.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidIPv4Address(String address) {
        return parseIP4Address(address) != null;
    }

    /**
     * Four dot-separated decimal numbers of 1 to 3 digits, each at most 255; anything else gives
     * null.
     */
    public static byte[] parseIP4Address(String address) {
        if (address == null) {
            return null;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != IP4_ADDRESS_LENGTH) {
            return null;
        }
        byte[] bytes = new byte[IP4_ADDRESS_LENGTH];
        for (int i = 0; i < IP4_ADDRESS_LENGTH; i++) {
            String part = parts[i];
            // At most three digits keeps the value below 1000, so the int never overflows. Leading
            // zeros pass, so "010" reads as 10.
            if (part.length() == 0 || part.length() > 3) {
                return null;
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return null;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return null;
            }
            // 200 is stored as the byte -56, so readers must mask it with 0xFF.
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Reverse lookup through the installed InetAddressAccess, which calls the name service itself
     * rather than the hooked InetAddress methods, so the agent's own lookup rules are not applied
     * to it. Null when no name is found.
     */
    public static String resolveIpToHostname(byte[] address) {
        try {
            // getByAddress does no lookup itself. It throws only for an address whose length is
            // not 4 or 16.
            InetAddress inetAddress = InetAddress.getByAddress(address);
            String host = InetAddressAccess.get().getHostFromNameService(inetAddress, false);
            // Getting the address text back counts as no name found.
            if (host == null || host.equals(inetAddress.getHostAddress())) {
                return null;
            }
            return host;
        } catch (UnknownHostException invalidAddress) {
            return null;
        }
    }
}
