/*
 * Checks that calls through NetworkTrampoline's static bind, connect and accept are checked
 * against socket rules parsed from ARMR text. Matching protect rules throw the same exception the
 * socket itself would, and reported matches land in the events list. Each test first calls
 * install. install builds a rule backend, wraps it in one interceptor per socket rule type, and
 * writes an implementation into the trampoline's static field by reflection. Only after that do
 * the trampoline calls in the test reach these rules.
 */
package valvirel.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.api.socket.ArmrSocket;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.BootCheck;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.trampolines.NetworkTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * Socket calls go through the network trampoline to the socket rules, read from ARMR text into the
 * backend the agent builds.
 */
class NetworkTrampolineImplTest {

    /**
     * Holds the events the backend reports, in order; tests index into it to see which rule fired
     * and what extensions it recorded.
     */
    private final List<ArmrRuleEvent> events = new ArrayList<>();

    @Test
    void bindIsRefusedWithinThePortRange() throws Exception {
        // The first rule covers server binds to ports 1 to 1023 on any address; the second covers
        // client binds to 10.0.0.1. Both protect, so a match throws.
        install("  socket(\"No privileged listeners\"):\n    bind(server: \"0.0.0.0:1-1023\")\n    protect(severity: Medium)\n  endsocket\n"
                + "  socket(\"Client sockets stay local\"):\n    bind(client: \"10.0.0.1\")\n    protect(severity: Low)\n  endsocket\n");

        try (ServerSocket server = new ServerSocket(); Socket client = new Socket()) {
            // Port 80 lies within 1-1023, so the bind is refused with the message the socket would
            // give, and the event records localPort "80". Port 8080 lies outside the range and the
            // call returns null.
            final BindException bind = assertThrows(BindException.class,
                    () -> NetworkTrampoline.bind(null, server, new InetSocketAddress("127.0.0.1", 80)));
            assertEquals("Address already in use", bind.getMessage());
            assertEquals("80", events.get(0).getSystemExtensions().get("localPort"));
            assertNull(NetworkTrampoline.bind(null, server, new InetSocketAddress("127.0.0.1", 8080)));

            assertThrows(BindException.class, () -> NetworkTrampoline.bind(null, client, new InetSocketAddress("10.0.0.1", 0)));
            assertNull(NetworkTrampoline.bind(null, client, new InetSocketAddress("127.0.0.1", 0)));
        }
        // Both refusals are reported, and the binds that passed add no event.
        assertEquals(2, events.size());
    }

    @Test
    void connectFollowsTheAddressThenTheRangeThenTheWildcard() throws Exception {
        install("  socket(\"Loopback allowed\"):\n    connect(\"127.0.0.1\")\n    allow(log: false)\n  endsocket\n"
                + "  socket(\"No mail\"):\n    connect(\"0.0.0.0:25\")\n    protect(severity: High)\n  endsocket\n"
                + "  socket(\"Private web\"):\n    connect(\"10.0.0.0/8:443-444\")\n    detect(severity: Low)\n  endsocket\n");

        final IOException refused = assertThrows(IOException.class, () -> connect("127.0.0.2", 25));
        assertEquals("Connection refused", refused.getMessage());
        assertEquals("127.0.0.2", events.get(0).getSystemExtensions().get("remoteIpAddress"));
        assertEquals("25", events.get(0).getSystemExtensions().get("remotePort"));
        assertNull(connect("127.0.0.1", 25));
        assertNull(connect("127.0.0.2", 80));
        // The range rule is found before the wildcard and only reports.
        assertNull(connect("10.1.2.3", 443));
        assertEquals("Private web", events.get(1).getArmrRule().getRuleName().toString());
        assertThrows(IOException.class, () -> connect("10.1.2.3", 25));
        assertEquals(3, events.size());
    }

    @Test
    void acceptClosesARefusedConnectionAndWaitsForTheNext() throws Exception {
        install("  socket(\"Not from .3\"):\n    accept(\"127.0.0.3\")\n    protect(severity: High)\n  endsocket\n");

        // The server uses a free loopback port with a backlog of 5. Both clients connect before
        // accept is called, so both wait in the queue, the refused one first.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             Socket refused = new Socket(); Socket allowed = new Socket()) {
            refused.bind(new InetSocketAddress("127.0.0.3", 0));
            refused.connect(server.getLocalSocketAddress(), 2000);
            allowed.connect(server.getLocalSocketAddress(), 2000);

            try (Socket accepted = NetworkTrampoline.accept(server)) {
                assertEquals(allowed.getLocalPort(), accepted.getPort());
            }
            refused.setSoTimeout(2000);
            // Because the server closed its side, the refused client reads end of stream (-1)
            // within the 2 s timeout instead of blocking.
            assertEquals(-1, refused.getInputStream().read());
            assertEquals("127.0.0.3", events.get(0).getSystemExtensions().get("remoteIpAddress"));
            assertEquals(String.valueOf(server.getLocalPort()), events.get(0).getSystemExtensions().get("localPort"));
        }
    }

    private static Object connect(String address, int port) throws IOException {
        // Each call uses a new, unconnected Socket; a null result means the rules let the connect
        // through.
        return NetworkTrampoline.connect(null, new Socket(), new InetSocketAddress(address, port));
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so it is allocated and its
     * fields are set as its constructor would.
     */
    private void install(String rules) throws Exception {
        // One proxy implements both taint interfaces: boolean methods answer false and all other
        // methods return null.
        final Object taint = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TaintSwitch.class, TaintInformationService.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        final SocketRuleBackend backend = new SocketRuleBackend(ArmrTestPolicy.reportingTo(events), new StandaloneContextController(),
                (TaintSwitch) taint, (TaintInformationService) taint);
        backend.applyRules(ArmrTestPolicy.rules(ArmrSocket.class, rules));
        // Reports the agent as booted for every call.
        final BootCheck booted = new BootCheck() {
            @Override
            public boolean isBooted() {
                return true;
            }

            @Override
            public boolean isNotBooted() {
                return false;
            }
        };

        // allocateInstance skips the constructor. The four interceptor fields are then set by
        // name, so renaming one of them breaks this test only when it runs.
        final NetworkTrampolineImpl impl = (NetworkTrampolineImpl) UnsafeUtils.allocateInstance(NetworkTrampolineImpl.class);
        set(NetworkTrampolineImpl.class, impl, "serverBindInterceptor", NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND, backend, booted));
        set(NetworkTrampolineImpl.class, impl, "acceptInterceptor", NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT, backend, booted));
        set(NetworkTrampolineImpl.class, impl, "bindInterceptor", NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND, backend, booted));
        set(NetworkTrampolineImpl.class, impl, "connectInterceptor", NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT, backend, booted));
        set(NetworkTrampoline.class, null, "impl", impl);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        // The fields may be private; an unknown name throws NoSuchFieldException.
        field.setAccessible(true);
        field.set(target, value);
    }
}
