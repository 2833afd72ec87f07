/*
 * Holds the host name, raw address bytes and port of one socket operation, which rule events,
 * taint checks and CIDR matching read.
 */
package valvirel.core.armr.socket;

import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.utils.NetworkUtils;

final class SocketDescriptor {

    /**
     * Taint checks look only at the host name, returned as stored, including null.
     */
    public static final TaintOperationHandler.TaintStringExtractor<SocketDescriptor> TAINT_EXTRACTOR = new TaintOperationHandler.TaintStringExtractor<SocketDescriptor>() {
        @Override
        public String getPrimaryString(SocketDescriptor argument) {
            return argument.hostName;
        }
    };

    /**
     * May be null; the payload handler then shows the address alone.
     */
    final String hostName;

    final byte[] address;

    final int port;

    SocketDescriptor(String hostName, byte[] address, int port) {
        this.hostName = hostName;
        this.address = address;
        this.port = port;
    }

    /**
     * Packs the address bytes into the int form that CidrMatcher.contains expects.
     */
    int ipV4Address() {
        return NetworkUtils.ip4ByteArrayToInt(address);
    }

}
