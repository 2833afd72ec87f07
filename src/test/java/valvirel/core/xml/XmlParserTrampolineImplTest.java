package valvirel.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.marshal.ArmrMarshal;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import sun.misc.Unsafe;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;

/**
 * XML streams handed to a parser go through the XXE check once a marshal external-xml-entity rule
 * is active: a document that reaches for an external entity fails to parse, and the event names
 * the source it used.
 */
class XmlParserTrampolineImplTest {

    @TempDir
    Path dir;

    private final List<ArmrRuleEvent> events = new ArrayList<>();

    @Test
    void externalEntityInAByteStreamFailsTheParseAndIsReported() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    protect(severity: High)\n  endmarshal\n");
        final String xml = xmlReadingSecret();

        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes(xml));

        assertTrue(InputStreamProxy.isInstanceOfInputStreamProxy(stream));
        final IOException refused = assertThrows(IOException.class, () -> parse(new InputSource((InputStream) stream)));
        assertTrue(refused.getMessage().contains(secretUri()), refused.getMessage());
        assertEquals(1, events.size());
        assertEquals(refused.getMessage(), events.get(0).getSystemExtensions().get("reason"));
    }

    @Test
    void externalEntityInACharacterStreamFailsTheParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    protect(severity: High)\n  endmarshal\n");

        final Object reader = trampoline.inputSource_getCharacterStream_impl(null, new StringReader(xmlReadingSecret()));

        assertTrue(ReaderProxy.isInstanceOfReaderProxy(reader));
        assertThrows(IOException.class, () -> parse(new InputSource((Reader) reader)));
    }

    @Test
    void detectRuleReportsTheEntityAndLetsTheDocumentParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    detect(severity: High)\n  endmarshal\n");

        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes(xmlReadingSecret()));

        assertEquals("secret", parse(new InputSource((InputStream) stream)));
        assertFalse(events.isEmpty());
        assertTrue(events.get(0).getSystemExtensions().get("reason").contains(secretUri()));
    }

    @Test
    void documentWithoutDoctypeParsesThroughTheProxyUnchanged() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    protect(severity: High)\n  endmarshal\n");

        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes("<?xml version=\"1.0\"?><a>text</a>"));
        // A stream that is already a proxy is not wrapped a second time.
        assertSame(stream, trampoline.inputSource_getByteStream_impl(null, stream));

        assertEquals("text", parse(new InputSource((InputStream) stream)));
        assertTrue(events.isEmpty());
    }

    @Test
    void withoutXxeRuleTheStreamIsNotWrapped() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline("");
        final InputStream raw = bytes(xmlReadingSecret());

        assertSame(raw, trampoline.inputSource_getByteStream_impl(null, raw));
        assertFalse(InputStreamProxy.isInstanceOfInputStreamProxy(raw));
    }

    private String secretUri() {
        return dir.resolve("secret.txt").toUri().toString();
    }

    private String xmlReadingSecret() throws IOException {
        Files.write(dir.resolve("secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE a [\n<!ENTITY xxe SYSTEM \"" + secretUri() + "\">\n]>\n<a>&xxe;</a>";
    }

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the text content of the document element.
     */
    private static String parse(InputSource source) throws Exception {
        final StringBuilder text = new StringBuilder();
        SAXParserFactory.newInstance().newSAXParser().parse(source, new DefaultHandler() {
            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }
        });
        return text.toString();
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so it is allocated and its
     * fields are set as its constructor would.
     */
    private XmlParserTrampolineImpl trampoline(String marshalRules) throws Exception {
        final ArmrRuleEventService eventService = new ArmrRuleEventService() {
            @Override
            public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
                if (event.getEventType() == CefEventType.EXECUTE_RULE) {
                    events.add(event);
                }
            }
        };
        final DeserialBackend deserialBackend = new DeserialBackend(
                new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, eventService), new String[0], new DeserialConfiguration(1024));
        deserialBackend.applyRules(marshalRules(marshalRules));

        final Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        final XmlParserTrampolineImpl impl =
                (XmlParserTrampolineImpl) ((Unsafe) theUnsafe.get(null)).allocateInstance(XmlParserTrampolineImpl.class);
        final Field backend = XmlParserTrampolineImpl.class.getDeclaredField("deserialBackend");
        backend.setAccessible(true);
        backend.set(impl, deserialBackend);
        return impl;
    }

    private static List<ArmrMarshal> marshalRules(String rules) throws Exception {
        final String policy = "app(\"t\"):\n  requires(version: 1.0)\n\n" + rules + "endapp\n";
        final ArmrSource source = new ArmrSource() {
            @Override
            public String getAbsoluteFilePath() {
                return "/xxe.armr";
            }

            @Override
            public BufferedReader openReader() {
                return new BufferedReader(new StringReader(policy));
            }
        };
        final List<ArmrMarshal> result = new ArrayList<>();
        for (ArmrApp app : new ArmrSourceArmrAppReader(Collections.singletonList(source)).readApps()) {
            for (ArmrRuleIterator it = app.getRuleIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                result.add((ArmrMarshal) it.next());
            }
        }
        return result;
    }
}
