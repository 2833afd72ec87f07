/*
 * Parses a syslog address into a host and a port, then sends each written character range as UTF-8
 * bytes over a socket that is opened lazily. The three I/O methods are synchronized, so the socket
 * and stream fields change together. A failed write clears both fields, and the next write
 * reconnects.
 */
package oceanic.log4j.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A writer that sends syslog lines over TCP to a host given as {@code tcp:host[:port]}. The
 * connection is opened on the first write and opened again after a failed one.
 */
public class TCPSyslogWriter extends Writer {
    private static final String TCP_PREFIX = "tcp:";
    private static final int SYSLOG_PORT = 514;

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    public TCPSyslogWriter(String syslogHost) {
        // "tcp:logs:1514" gives host logs and port 1514, while "logs" gives port 514.
        String address = syslogHost.startsWith(TCP_PREFIX) ? syslogHost.substring(TCP_PREFIX.length()) : syslogHost;
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        } else {
            host = address;
            port = SYSLOG_PORT;
        }
    }

    @Override
    public synchronized void write(char[] buf, int off, int len) throws IOException {
        byte[] bytes = new String(buf, off, len).getBytes(StandardCharsets.UTF_8);
        // out is null before the first write and after a close, and that is what triggers a new
        // connection.
        if (out == null) {
            socket = new Socket(host, port);
            out = socket.getOutputStream();
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The fields are cleared before closing, so even if close throws, the writer reconnects on
        // its next write.
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            s.close();
        }
    }
}
