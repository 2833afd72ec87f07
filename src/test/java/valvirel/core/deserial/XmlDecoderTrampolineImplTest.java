/*
 * Installs an XmlDecoderTrampolineImpl over a shared DeserialBackend, then passes XMLDecoder
 * documents through the trampoline. The documents call back into Probe, which reads or changes
 * that same backend while decoding runs. A test can therefore see the deserialization state from
 * inside decoding and check it again afterwards.
 */
package valvirel.core.deserial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.XmlDecoderTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * XMLDecoder.readObject runs as a deserialization boundary, and once an attack was found inside
 * it the application's exception listener hears nothing more.
 */
class XmlDecoderTrampolineImplTest {

    private static final String PROBE = Probe.class.getName();

    /**
     * Static so that Probe methods, which the decoder invokes without an instance, reach the
     * backend the trampoline uses; it is set once in installTrampoline.
     */
    static DeserialBackend backend;

    /**
     * Called from the decoded documents.
     */
    public static final class Probe {
        /**
         * Returns a Boolean object so the decoder yields it as the document's value; TRUE means
         * the trampoline had marked deserialization active.
         */
        public static Boolean deserializing() {
            return backend.isObjectDeserializationActive();
        }

        public static Boolean attack() {
            backend.attackFound();
            return Boolean.TRUE;
        }
    }

    @BeforeAll
    static void installTrampoline() throws Exception {
        // Gets null in place of services and configuration and an empty privilege list; these
        // tests use only its deserialization flag and attackFound.
        backend = new DeserialBackend(null, new String[0], null);
        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated, its fields set and it is installed as its constructor would.
        final Object impl = UnsafeUtils.allocateInstance(XmlDecoderTrampolineImpl.class);
        set(impl, XmlDecoderTrampolineImpl.class, "tainter", Tainter.make(NoopTaintingService.INSTANCE, TaintSource.XML_DESERIALIZATION, null));
        set(impl, XmlDecoderTrampolineImpl.class, "deserialBackend", backend);
        set(null, XmlDecoderTrampoline.class, "impl", impl);
    }

    @Test
    void readObjectIsABoundaryLeftAlsoOnFailure() {
        assertEquals(Boolean.TRUE, XmlDecoderTrampoline.readObject(decoder("<object class='" + PROBE + "' method='deserializing'/>")));
        assertFalse(backend.isObjectDeserializationActive());

        // A java element with nothing in it has no object to return, so XMLDecoder.readObject
        // throws ArrayIndexOutOfBoundsException, and the flag must still be cleared after that
        // throw.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> XmlDecoderTrampoline.readObject(decoder("")));
        assertFalse(backend.isObjectDeserializationActive());
    }

    @Test
    void exceptionsAreHiddenFromTheListenerOnceAnAttackWasFound() {
        // Naming a class that does not exist makes the decoder pass an exception to its listener
        // and go on to the next element.
        final String failing = "<object class='no.such.Type'/>";
        final List<Exception> heard = new ArrayList<>();

        final XMLDecoder plain = decoder(failing + "<string>x</string>");
        XmlDecoderTrampoline.XMLDecoder_setExceptionListener(plain, heard::add);
        assertEquals("x", XmlDecoderTrampoline.readObject(plain));
        // This run shows that the listener does hear the failure when no attack was found.
        assertFalse(heard.isEmpty());
        final int before = heard.size();

        final XMLDecoder attacked = decoder("<object class='" + PROBE + "' method='attack'/>" + failing);
        XmlDecoderTrampoline.XMLDecoder_setExceptionListener(attacked, heard::add);
        // attack marks the backend before the failing element is decoded, so that failure must not
        // reach the listener.
        assertTrue((Boolean) XmlDecoderTrampoline.readObject(attacked));
        assertEquals(before, heard.size());
    }

    private static XMLDecoder decoder(final String body) {
        final byte[] xml = ("<java>" + body + "</java>").getBytes(StandardCharsets.UTF_8);
        return new XMLDecoder(new ByteArrayInputStream(xml), null, null, XmlDecoderTrampolineImplTest.class.getClassLoader());
    }

    private static void set(final Object target, final Class<?> type, final String name, final Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
