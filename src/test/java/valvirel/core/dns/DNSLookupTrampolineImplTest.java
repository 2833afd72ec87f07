package valvirel.core.dns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.dns.DNSLookupService;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;
import valvirel.core.trampolines.TrampolineInitializer;

/**
 * Lookups reach the DNS hooks, which ask the lookup service before anything is resolved. Only
 * literal addresses are resolved, so no name server is asked.
 */
class DNSLookupTrampolineImplTest {

    private static final Set<String> ALLOWED = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void installTrampoline() throws Exception {
        if (InetAddressAccess.get() == null) {
            InetAddressAccess.install(new InetAddressAccess());
        }
        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated and its field set as its constructor would.
        final Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        final DNSLookupTrampolineImpl impl =
                (DNSLookupTrampolineImpl) ((Unsafe) theUnsafe.get(null)).allocateInstance(DNSLookupTrampolineImpl.class);
        final Field service = DNSLookupTrampolineImpl.class.getDeclaredField("dnsLookupService");
        service.setAccessible(true);
        service.set(impl, (DNSLookupService) ALLOWED::contains);
        assertEquals(DNSLookupTrampolineSPI.class, TrampolineInitializer.initDnsTrampoline(impl));
    }

    @Test
    void refusedLookupFailsLikeAnUnknownHost() {
        final UnknownHostException byName = assertThrows(UnknownHostException.class,
                () -> DNSLookupTrampolineSPI.getByName("127.0.0.9"));
        assertEquals("127.0.0.9: Name or service not known", byName.getMessage());
        assertThrows(UnknownHostException.class, () -> DNSLookupTrampolineSPI.getAllByName("127.0.0.9"));
        // Refused before the name service is used, so none is needed here.
        assertThrows(UnknownHostException.class, () -> DNSLookupTrampolineSPI.lookupAllHostAddr(null, "127.0.0.9"));
    }

    @Test
    void allowedLookupResolves() throws Exception {
        ALLOWED.add("127.0.0.3");

        assertArrayEquals(new byte[] {127, 0, 0, 3}, DNSLookupTrampolineSPI.getByName("127.0.0.3").getAddress());
        assertEquals(1, DNSLookupTrampolineSPI.getAllByName("127.0.0.3").length);
    }

    @Test
    void refusedReverseLookupGivesTheLiteralAddress() throws Exception {
        final InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});

        assertEquals("127.0.0.2", DNSLookupTrampolineSPI.getCanonicalHostName(address));
        assertEquals("127.0.0.2", DNSLookupTrampolineSPI.getHostFromNameService(address, false));
    }
}
