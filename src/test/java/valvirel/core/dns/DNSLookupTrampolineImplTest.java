/*
 * Installs a DNSLookupTrampolineImpl behind DNSLookupTrampolineSPI and calls the SPI's lookup
 * methods directly. The implementation's dnsLookupService field decides each name. In most tests
 * it is the contains check of the shared ALLOWED set, so a name is refused until a test adds it.
 * One test swaps in a DNSLookupBackend built from rules and puts the previous service back
 * afterwards. A refused forward lookup surfaces as UnknownHostException, and a refused reverse
 * lookup yields the address text.
 */
package valvirel.core.dns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renlera.api.dns.ArmrDns;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.dns.DNSLookupService;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * Lookups reach the DNS hooks, which ask the lookup service before anything is resolved. Only
 * literal addresses are resolved, so no name server is asked.
 */
class DNSLookupTrampolineImplTest {

    /**
     * Shared by all tests and only ever added to, so a name allowed in one test stays allowed for
     * later ones; the tests use different loopback addresses so their order does not matter.
     */
    private static final Set<String> ALLOWED = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void installTrampoline() throws Exception {
        // Installed only if no InetAddressAccess is present yet, so an earlier install in the same
        // JVM is kept.
        if (InetAddressAccess.get() == null) {
            InetAddressAccess.install(new InetAddressAccess());
        }
        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated and its field set as its constructor would.
        final DNSLookupTrampolineImpl impl = (DNSLookupTrampolineImpl) UnsafeUtils.allocateInstance(DNSLookupTrampolineImpl.class);
        final Field service = DNSLookupTrampolineImpl.class.getDeclaredField("dnsLookupService");
        service.setAccessible(true);
        // A method reference to ALLOWED.contains serves as the DNSLookupService, so whether a
        // lookup goes ahead depends only on whether the name is in the set.
        service.set(impl, (DNSLookupService) ALLOWED::contains);
        assertEquals(DNSLookupTrampolineSPI.class, TrampolineInitializer.initDnsTrampoline(impl));
    }

    @Test
    void refusedLookupFailsLikeAnUnknownHost() {
        final UnknownHostException byName = assertThrows(UnknownHostException.class,
                () -> DNSLookupTrampolineSPI.getByName("127.0.0.9"));
        // The refusal message imitates a resolver failure for the name.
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
    void rulesMatchTheNameThenItsParentDomainsThenEveryName() throws Exception {
        final List<String> reported = new ArrayList<>();
        final ArmrRuleServices services = new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, new ArmrRuleEventService() {
            @Override
            public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
                if (event.getEventType() == CefEventType.EXECUTE_RULE) {
                    reported.add(event.getArmrRule().getRuleName() + " " + event.getSystemExtensions().get("hostname"));
                }
            }
        });
        // One proxy implements both taint interfaces: every boolean method answers false and every
        // other method returns null, so no name counts as request data.
        final Object taint = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TaintSwitch.class, TaintInformationService.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        final DNSLookupBackend backend = new DNSLookupBackend(services, new StandaloneContextController(), (TaintSwitch) taint, (TaintInformationService) taint);
        backend.applyRules(ArmrTestPolicy.rules(ArmrDns.class, "  dns(\"Paste sites\"):\n    lookup(\"Paste.test\")\n    protect(severity: Medium)\n  enddns\n"
                + "  dns(\"Loopback\"):\n    lookup(\"127.0.0.1\")\n    detect(severity: Low)\n  enddns\n"
                + "  dns(\"Audit every lookup\"):\n    lookup(any)\n    detect(severity: Low)\n  enddns\n"));

        final Field service = DNSLookupTrampolineImpl.class.getDeclaredField("dnsLookupService");
        service.setAccessible(true);
        final Object impl = implField().get(null);
        // The previous service is kept so the finally block can restore the ALLOWED-based service
        // for the other tests.
        final Object previous = service.get(impl);
        service.set(impl, backend);
        try {
            assertThrows(UnknownHostException.class, () -> DNSLookupTrampolineSPI.getByName("www.paste.test."));
            assertEquals(1, DNSLookupTrampolineSPI.getAllByName("127.0.0.3").length);
            // The loopback address is always allowed, but a rule that names it still applies.
            DNSLookupTrampolineSPI.getByName("127.0.0.1");
            DNSLookupTrampolineSPI.getByName("localhost");
            assertEquals(List.of("Paste sites www.paste.test.", "Audit every lookup 127.0.0.3", "Loopback 127.0.0.1"), reported);
        } finally {
            service.set(impl, previous);
        }
    }

    /**
     * The SPI's static impl field holds the installed DNSLookupTrampolineImpl, whose
     * dnsLookupService the rules test swaps.
     */
    private static Field implField() throws Exception {
        final Field impl = DNSLookupTrampolineSPI.class.getDeclaredField("impl");
        impl.setAccessible(true);
        return impl;
    }

    @Test
    void refusedReverseLookupGivesTheLiteralAddress() throws Exception {
        final InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});

        assertEquals("127.0.0.2", DNSLookupTrampolineSPI.getCanonicalHostName(address));
        assertEquals("127.0.0.2", DNSLookupTrampolineSPI.getHostFromNameService(address, false));
    }
}
