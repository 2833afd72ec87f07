/*
 * Static hook methods run in place of, or on entry to, ServerSocket, Socket and DatagramSocket
 * bind, connect and accept calls, and ask one shared subclass through four boolean event methods
 * whether each address and port may be used. A false answer is turned into an IOException or
 * BindException carrying the usual OS message. The first subclass instance constructed becomes
 * that shared object. Every hook calls it without a null check, so one must exist before any
 * hooked call runs.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.InvokeHookFor;

public abstract class NetworkTrampoline extends BootstrapTrampoline {
    /**
     * Set only by the first constructor call and never cleared; hooks throw NullPointerException
     * while it is null.
     */
    private static NetworkTrampoline impl;

    /**
     * Later instances are built normally but do not replace the one already installed.
     */
    protected NetworkTrampoline() {
        if (impl == null)
            impl = this;
    }

    /**
     * Consulted by both ServerSocket.bind overloads and again by each accept call; false yields
     * BindException.
     */
    protected abstract boolean serverBindEvent(InetAddress addr, int port);
    /**
     * Given the accepted socket's remote address but its local port; false silently drops that
     * connection.
     */
    protected abstract boolean acceptEvent(InetAddress addr, int port);
    protected abstract boolean connectEvent(InetAddress addr, int port);
    protected abstract boolean bindEvent(InetAddress addr, int port);

    /**
     * A plain IOException, not ConnectException, so callers catching ConnectException will not see
     * it.
     */
    private static IOException makeConnectException() {
        return new IOException("Connection refused");
    }

    private static IOException makeBindException() {
        return new BindException("Address already in use");
    }

    /**
     * Any other SocketAddress type, or null (instanceof is false for null), gives a null address.
     */
    private static InetAddress getAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress)
            return ((InetSocketAddress)addr).getAddress();
        return null;
    }

    /**
     * Same fallback as getAddress: a null or non-Inet address reports port 0.
     */
    private static int getPort(SocketAddress addr) {
        if (addr instanceof InetSocketAddress)
            return ((InetSocketAddress)addr).getPort();
        return 0;
    }

    private static int getLocalPort(Socket soc) {
        // An unbound socket returns -1 from getLocalPort().
        // Use 0 instead to indicate that the OS picks some
        // ephemeral port.

        return Math.max(soc.getLocalPort(), 0);
    }

    /**
     * A null addr, which asks for any local address, reaches serverBindEvent as a null address and
     * port 0.
     */
    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(
            final Object tag, final ServerSocket ref, final SocketAddress addr) throws IOException {
        if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
            return null;

        throw makeBindException();
    }

    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
    public static Object bind(
            final Object tag, final ServerSocket ref, final SocketAddress addr, final int backlog)
            throws IOException {
        if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
            return null;

        throw makeBindException();
    }

    @InvokeHookFor(method = "java/net/ServerSocket.accept()Ljava/net/Socket;")
    public static Socket accept(final ServerSocket ss) throws IOException {
        // Checks the listener's own bound address and port on every accept, before blocking.
        if (!impl.serverBindEvent(ss.getInetAddress(), ss.getLocalPort()))
            throw makeBindException();

        // Loops until a connection passes acceptEvent, so the caller never sees a rejected socket
        // and keeps blocking instead.
        while (true) {
            Socket s = ss.accept();
            if (impl.acceptEvent(s.getInetAddress(), s.getLocalPort()))
                return s;

            // A failed close is swallowed so that rejecting a connection never raises an error in
            // the caller.
            try {
                s.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    /**
     * Explicit Socket binds are checked with bindEvent, the same check connect applies to the
     * local side.
     */
    @EnterHookFor(method = "java/net/Socket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(
            final Object tag, final Socket ref, final SocketAddress addr) throws IOException {
        if (impl.bindEvent(getAddress(addr), getPort(addr)))
            return null;

        throw makeBindException();
    }

    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;)V")
    public static Object connect(
            final Object tag, final Socket ref, final SocketAddress addr) throws IOException {
        // The local side is vetted first; an unbound socket reports port 0 through getLocalPort,
        // so the check covers the port the OS will pick.
        if (!impl.bindEvent(ref.getLocalAddress(), getLocalPort(ref)))
            throw makeBindException();

        // Reached only if the local check passed, so a denied local side throws BindException even
        // when the remote would be allowed.
        if (!impl.connectEvent(getAddress(addr), getPort(addr)))
            throw makeConnectException();

        return null;
    }

    /**
     * Same two checks, in the same order, as the untimed overload; the timeout is not consulted.
     */
    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
    public static Object connect(
            final Object tag, final Socket ref, final SocketAddress addr, final int timeout)
            throws IOException {
        if (!impl.bindEvent(ref.getLocalAddress(), getLocalPort(ref)))
            throw makeBindException();

        if (!impl.connectEvent(getAddress(addr), getPort(addr)))
            throw makeConnectException();

        return null;
    }

    /**
     * This constructor gives no address, so bindEvent gets null with the requested port; port 0
     * means an OS-chosen port.
     */
    @EnterHookFor(method = "java/net/DatagramSocket.<init>(I)V")
    public static Object init(
            final Object tag, final DatagramSocket ref, final int localPort) throws IOException {
        if (impl.bindEvent(null, localPort))
            return null;

        throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.<init>(ILjava/net/InetAddress;)V")
    public static Object init(
            final Object tag, final DatagramSocket ref, final int localPort,
            final InetAddress localAddr) throws IOException {
        if (impl.bindEvent(localAddr, localPort))
            return null;

        throw makeBindException();
    }

    /**
     * A null SocketAddress reaches bindEvent as a null address and port 0.
     */
    @EnterHookFor(method = "java/net/DatagramSocket.<init>(Ljava/net/SocketAddress;)V")
    public static Object init(
            final Object tag, final DatagramSocket ref, final SocketAddress addr) throws IOException {
        if (impl.bindEvent(getAddress(addr), getPort(addr)))
            return null;

        throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(
            final Object tag, final DatagramSocket ref, final SocketAddress addr) throws IOException {
    		if (impl.bindEvent(getAddress(addr), getPort(addr)))
    			return null;

    		throw makeBindException();
    }

    /**
     * Unlike Socket.connect, only the remote side is checked here; there is no local bindEvent
     * call.
     */
    @EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/InetAddress;I)V")
    public static Object connect(
            final Object tag, final DatagramSocket ref, final InetAddress addr, final int port) throws IOException {
        if (impl.connectEvent(addr, port))
            return null;

        throw makeConnectException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/SocketAddress;)V")
    public static Object connect(
            final Object tag, final DatagramSocket ref, final SocketAddress addr) throws IOException {
        if (impl.connectEvent(getAddress(addr), getPort(addr)))
            return null;

        throw makeConnectException();
    }
}
