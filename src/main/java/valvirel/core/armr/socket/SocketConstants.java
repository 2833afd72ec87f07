/*
 * Shared socket constants: the wildcard IPv4 address and port, plus the byte lengths of IPv4 and
 * IPv6 addresses.
 */
package valvirel.core.armr.socket;

public class SocketConstants {
    public static final byte[] ANY_IP4 = new byte[] { 0, 0, 0, 0 };
    public static final int ANY_PORT = 0;
    static final int IP4_ADDRESS_SIZE = 4;
    static final int IP6_ADDRESS_SIZE = 16;

    private SocketConstants() {
    }
}
