package valvirel.core.deserial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renlera.api.marshal.ArmrMarshal;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * While ObjectInputStream.readObject runs, privileged calls made by the classes being read are
 * refused (marshal rce rules) and runaway hashCode work is cut off (marshal dos rules). The calls
 * go through the trampoline as the rewritten call sites and hooked methods would make them.
 */
class DeserialTrampolineImplTest {

    /**
     * Gadget sets this property, and it is cleared after each test so a leftover value can't
     * affect the next test.
     */
    private static final String PROPERTY = "valvirel.test.gadget";

    /**
     * %s takes the action, either detect or protect.
     */
    private static final String RCE = "  marshal(\"RCE\"):\n    deserialize(java, rce)\n    %s(severity: Very-High)\n  endmarshal\n";
    private static final String DOS = "  marshal(\"DoS\"):\n    deserialize(java, dos)\n    %s(severity: High)\n  endmarshal\n";

    private final List<ArmrRuleEvent> events = new ArrayList<>();

    /**
     * Its readObject sleeps and sets a system property, as a gadget chain would call privileged
     * methods.
     */
    static final class Gadget implements Serializable {
        private static final long serialVersionUID = 1L;
        final long sleepMillis;
        final boolean setsProperty;

        Gadget(long sleepMillis, boolean setsProperty) {
            this.sleepMillis = sleepMillis;
            this.setsProperty = setsProperty;
        }

        /**
         * The fields are read first, because the checks below use them.
         */
        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            if (sleepMillis > 0) {
                DeserialTrampoline.sleep(sleepMillis);
            }
            if (setsProperty) {
                DeserialTrampoline.setProperty(PROPERTY, "gadget");
            }
        }
    }

    /**
     * A set whose hashCode is entered through the AbstractSet.hashCode entry hook.
     */
    static final class Node extends HashSet<Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public int hashCode() {
            // The hook runs before the members are hashed, so every nested hashCode call goes
            // through it.
            DeserialTrampoline.hashCode(null, this);
            return super.hashCode();
        }
    }

    @AfterEach
    void clearProperty() {
        System.clearProperty(PROPERTY);
    }

    @Test
    void privilegedCallsWhileDeserializingAreRefusedAndReported() throws Throwable {
        install(String.format(RCE, "protect"));

        // The refused call surfaces from readObject as an IOException, and the property is never
        // set.
        assertThrows(IOException.class, () -> deserialize(new Gadget(0, true)));
        assertNull(System.getProperty(PROPERTY));
        assertEquals(1, events.size());
        final Map<String, String> extensions = events.get(0).getSystemExtensions();
        assertEquals("java.lang.System.setProperty()", extensions.get("methodName"));
        assertEquals("protect", extensions.get("act"));

        // A long sleep is refused before the thread blocks; a short one is not a privilege.
        assertThrows(IOException.class, () -> deserialize(new Gadget(3000, false)));
        // Only the 3000 ms sleep was reported, so the second event belongs to it.
        deserialize(new Gadget(1, false));
        assertEquals("java.lang.Thread.sleep()", events.get(1).getSystemExtensions().get("methodName"));

        // Outside deserialization the application may use the same call.
        DeserialTrampoline.setProperty(PROPERTY, "application");
        assertEquals("application", System.getProperty(PROPERTY));
        assertEquals(2, events.size());
    }

    @Test
    void detectRuleOnlyReportsAndAllowedPrivilegesPassUnreported() throws Throwable {
        install(String.format(RCE, "detect"));
        deserialize(new Gadget(0, true));
        assertEquals("gadget", System.getProperty(PROPERTY));
        assertEquals(1, events.size());
        assertEquals("detect", events.get(0).getSystemExtensions().get("act"));

        System.clearProperty(PROPERTY);
        events.clear();
        // With System.setProperty on the allowed list, even a protect rule lets the call through
        // without an event.
        install(String.format(RCE, "protect"), "System.setProperty");
        deserialize(new Gadget(0, true));
        assertEquals("gadget", System.getProperty(PROPERTY));
        assertTrue(events.isEmpty());
    }

    @Test
    void exponentialHashCodeWorkIsCutOffOncePastTheLimit() throws Throwable {
        install(String.format(DOS, "protect"));

        // A depth of 18 gives about 2^18 = 262144 hashCode calls, well past the limit of 100000,
        // and still only one event.
        assertThrows(IOException.class, () -> deserialize(nestedSets(18)));
        assertEquals(1, events.size());
        final Map<String, String> extensions = events.get(0).getSystemExtensions();
        assertEquals("CWE-400: Uncontrolled CPU consumption via API abuse", extensions.get("reason"));
        assertEquals("100000", extensions.get("limit"));
        assertEquals("java.util.AbstractSet.hashCode()", extensions.get("methodName"));

        // The count starts again with the next stream.
        deserialize(nestedSets(6));
        assertEquals(1, events.size());

        events.clear();
        install(String.format(DOS, "detect"));
        // Detect reports the same excess once and lets reading finish.
        deserialize(nestedSets(18));
        assertEquals(1, events.size());
    }

    /**
     * Two sets per level, each holding both sets of the level below, so hashing the root takes
     * about 2^depth hashCode calls.
     */
    private static Node nestedSets(int depth) {
        // Adding "foo" makes t1 unequal to t2, so each set really holds two members. Two empty
        // sets would be equal, and a HashSet would keep only one of them. Reading a HashSet back
        // re-adds and so rehashes each member, and that is where the nested work happens.
        final Node root = new Node();
        Node s1 = root;
        Node s2 = new Node();
        for (int i = 0; i < depth; i++) {
            final Node t1 = new Node();
            final Node t2 = new Node();
            t1.add("foo");
            s1.add(t1);
            s1.add(t2);
            s2.add(t1);
            s2.add(t2);
            s1 = t1;
            s2 = t2;
        }
        return root;
    }

    /**
     * Reads the object back the way the rewritten call site does: the entry hook, the call, then
     * the exit hook with the result or the throwable.
     */
    private static Object deserialize(Object object) throws Throwable {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        final ObjectInputStream in = new ObjectInputStream(
                DeserialTrampoline.java_io_ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        DeserialTrampoline.readObject(in);
        final Object result;
        try {
            result = in.readObject();
        } catch (Throwable failed) {
            // A failure is not rethrown here. What the caller sees is whatever the exit hook
            // returns or throws.
            return DeserialTrampoline.readObject(failed, null, in);
        }
        return DeserialTrampoline.readObject(null, result, in);
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so the implementation is
     * allocated, its fields are set and it is installed as its constructor would.
     */
    private void install(String marshalRules, String... allowedPrivileges) throws Exception {
        final DeserialConfiguration configuration = new DeserialConfiguration(16777216);
        final DeserialBackend backend = new DeserialBackend(ArmrTestPolicy.reportingTo(events), allowedPrivileges, configuration);
        // The test must not go on if the rules were not accepted, since every assertion depends on
        // them.
        assertTrue(backend.applyRules(ArmrTestPolicy.rules(ArmrMarshal.class, marshalRules)));

        // allocateInstance skips the constructor. Each install replaces the static impl, so the
        // latest rules apply.
        final Object impl = UnsafeUtils.allocateInstance(DeserialTrampolineImpl.class);
        set(impl, DeserialTrampolineImpl.class, "tainter", Tainter.make(NoopTaintingService.INSTANCE, TaintSource.JAVA_DESERIALIZATION, null));
        set(impl, DeserialTrampolineImpl.class, "deserialBackend", backend);
        set(impl, DeserialTrampolineImpl.class, "deserialAccessConfiguration", configuration);
        set(null, DeserialTrampoline.class, "impl", impl);
    }

    private static void set(final Object target, final Class<?> type, final String name, final Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
