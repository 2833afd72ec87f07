/*
 * Tests that XmlParserTrampolineImpl, given a DeserialBackend loaded with marshal rules, wraps an
 * InputSource's byte or character stream in a proxy that checks the document while a SAX parser
 * reads it. External entities, excess entity references, long expansions and circular entities
 * make the read fail with an IOException, and the same message is reported as the event's
 * "reason". With no such rule the stream comes back unwrapped, and a stream that is already a
 * proxy is not wrapped again. An allow rule for one URI and local DTD files let those sources
 * through. Each test builds its own trampoline and collects events in its own list.
 */
package valvirel.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import renlera.api.marshal.ArmrMarshal;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * XML streams handed to a parser go through the XXE check once a marshal external-xml-entity rule
 * is active: a document that reaches for an external entity fails to parse, and the event names
 * the source it used.
 */
class XmlParserTrampolineImplTest {

    /**
     * A fresh directory for each test; the entities point at the files written here by their file
     * URIs.
     */
    @TempDir
    Path dir;

    /**
     * Sets both limits; only the expansion tests need the 1000-character expansion limit.
     */
    private static final String XXE_RULE = "  marshal(\"XXE\"):\n"
            + "    external-xml-entity(reference-limit: 100, reference-expansion-limit: 1000)\n    protect(severity: High)\n  endmarshal\n";

    /**
     * Filled by the backend's reporting policy, and read through each event's "reason" extension.
     */
    private final List<ArmrRuleEvent> events = new ArrayList<>();

    @Test
    void externalEntityInAByteStreamFailsTheParseAndIsReported() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    protect(severity: High)\n  endmarshal\n");
        final String xml = xmlReadingSecret();

        // The returned object is a proxy while a rule is active, and it is what the parser must
        // read.
        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes(xml));

        assertTrue(InputStreamProxy.isInstanceOfInputStreamProxy(stream));
        // The refusal surfaces as an IOException from the parse, and its message names the
        // entity's URI.
        final IOException refused = assertThrows(IOException.class, () -> parse(new InputSource((InputStream) stream)));
        assertTrue(refused.getMessage().contains(secretUri()), refused.getMessage());
        assertEquals(1, events.size());
        assertEquals(refused.getMessage(), events.get(0).getSystemExtensions().get("reason"));
    }

    @Test
    void externalEntityInACharacterStreamFailsTheParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    protect(severity: High)\n  endmarshal\n");

        // The character-stream path wraps the reader in a ReaderProxy instead of an
        // InputStreamProxy.
        final Object reader = trampoline.inputSource_getCharacterStream_impl(null, new StringReader(xmlReadingSecret()));

        assertTrue(ReaderProxy.isInstanceOfReaderProxy(reader));
        assertThrows(IOException.class, () -> parse(new InputSource((Reader) reader)));
    }

    @Test
    void detectRuleReportsTheEntityAndLetsTheDocumentParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(
                "  marshal(\"XXE\"):\n    external-xml-entity(reference-limit: 100)\n    detect(severity: High)\n  endmarshal\n");

        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes(xmlReadingSecret()));

        // Under detect the entity is still resolved, so the file content "secret" is parsed while
        // an event is recorded.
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
        // No rules at all, so no external-xml-entity rule is active.
        final XmlParserTrampolineImpl trampoline = trampoline("");
        final InputStream raw = bytes(xmlReadingSecret());

        assertSame(raw, trampoline.inputSource_getByteStream_impl(null, raw));
        assertFalse(InputStreamProxy.isInstanceOfInputStreamProxy(raw));
    }

    @Test
    void entityExpansionAndCircularEntitiesFailTheParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(XXE_RULE);

        // lolz(3) declares lol3 as ten references to lol2, and so on down to lol0; the message
        // counts 10^3 = 1000 references against a limit of 100.
        assertRefused(trampoline, lolz(3), "XML entity lol3 has 1000 references, the limit is 100");
        // a is 600 characters and b is "&a;&a;", so b expands to 2 × 600 = 1200, above the 1000
        // limit.
        assertRefused(trampoline, "<!DOCTYPE r [<!ENTITY a \"" + "x".repeat(600) + "\"><!ENTITY b \"&a;&a;\">]><r>&b;</r>",
                "XML entity b expands to 1200 characters, the limit is 1000");
        // a refers to b and b refers back to a, so expansion would never end.
        assertRefused(trampoline, "<!DOCTYPE r [<!ENTITY a \"x&b;\"><!ENTITY b \"y&a;\">]><r>&a;</r>", "XML entity a has a circular reference");
        // 101 references to a in the body exceed the limit of 100 by one.
        assertRefused(trampoline, "<!DOCTYPE r [<!ENTITY a \"x\">]><r>" + "&a;".repeat(101) + "</r>",
                "XML body has 101 entity references, the limit is 100");
        // One event for each of the four refusals.
        assertEquals(4, events.size());

        // Within the limits the entities expand as usual.
        final Object reader = trampoline.inputSource_getCharacterStream_impl(null, new StringReader(lolz(2)));
        // lolz(2) has 10^2 = 100 references, equal to the limit rather than above it, and expands
        // to 300 characters, so it parses as "lol" 100 times.
        assertEquals("lol".repeat(100), parse(new InputSource((Reader) reader)));
    }

    @Test
    void entityDeclaredAfterItsUseCountsTowardTheExpansion() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(XXE_RULE);

        // b is declared before a, yet its 1200-character expansion is still counted once a is
        // known.
        assertRefused(trampoline, "<!DOCTYPE r [<!ENTITY b \"&a;&a;\"><!ENTITY a \"" + "x".repeat(600) + "\">]><r>&b;</r>",
                "XML entity b expands to 1200 characters, the limit is 1000");
    }

    @Test
    void externalEntityDeclaredWithTabsFailsTheParse() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(XXE_RULE);

        // Tabs instead of spaces in the declaration still let the external SYSTEM source be found.
        assertRefused(trampoline, xmlReadingSecret().replace("<!ENTITY xxe SYSTEM ", "<!ENTITY\txxe\tSYSTEM\t"),
                "XML is using the external source SYSTEM " + secretUri());
    }

    @Test
    void allowRuleAndLocalDtdFilesLetExternalSourcesThrough() throws Exception {
        final String xml = xmlReadingSecret();
        // The second rule allows exactly the secret file's URI, with logging off.
        final XmlParserTrampolineImpl trampoline = trampoline(XXE_RULE
                + "  marshal(\"Trusted\"):\n    external-xml-entity(uri: [\"" + secretUri() + "\"])\n    allow(log: false)\n  endmarshal\n");
        Files.write(dir.resolve("other.txt"), "other".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("decl.dtd"), "<!ENTITY x \"from dtd\">".getBytes(StandardCharsets.UTF_8));

        assertEquals("secret", parse(new InputSource((InputStream) trampoline.inputSource_getByteStream_impl(null, bytes(xml)))));
        // other.txt is not in the allowed list, so the base XXE rule refuses it.
        assertRefused(trampoline, xml.replace("secret.txt", "other.txt"),
                "XML is using the external source SYSTEM " + dir.resolve("other.txt").toUri());
        // A parameter entity that loads a local DTD file; the entity x it declares resolves to
        // "from dtd".
        final String withDtd = "<!DOCTYPE a [<!ENTITY % decl SYSTEM \"" + dir.resolve("decl.dtd").toUri() + "\"> %decl;]><a>&x;</a>";
        assertEquals("from dtd", parse(new InputSource((InputStream) trampoline.inputSource_getByteStream_impl(null, bytes(withDtd)))));
        // The only event is the other.txt refusal; the allowed URI and the local DTD report
        // nothing.
        assertEquals(1, events.size());
    }

    @Test
    void aDtdNamedWithoutSchemeButWithAHostIsNotTakenForALocalFile() throws Exception {
        final XmlParserTrampolineImpl trampoline = trampoline(XXE_RULE);

        assertRefused(trampoline, "<!DOCTYPE a [<!ENTITY % decl SYSTEM \"//schemas.example/decl.dtd\"> %decl;]><a>text</a>",
                "XML is using the external source SYSTEM //schemas.example/decl.dtd");
        assertRefused(trampoline, "<!DOCTYPE a [<!ENTITY % decl SYSTEM \"file://schemas.example/decl.dtd\"> %decl;]><a>text</a>",
                "XML is using the external source SYSTEM file://schemas.example/decl.dtd");
    }

    /**
     * Requires the exception message and the latest event's reason to equal the expected text
     * exactly.
     */
    private void assertRefused(XmlParserTrampolineImpl trampoline, String xml, String reason) {
        final Object stream = trampoline.inputSource_getByteStream_impl(null, bytes(xml));
        final IOException refused = assertThrows(IOException.class, () -> parse(new InputSource((InputStream) stream)));
        assertEquals(reason, refused.getMessage());
        assertEquals(reason, events.get(events.size() - 1).getSystemExtensions().get("reason"));
    }

    /**
     * Each entity refers ten times to the one before, so lolN stands for 10^N references.
     */
    private static String lolz(int levels) {
        // For lolz(2): lol0 is "lol", lol1 is ten &lol0;, lol2 is ten &lol1;, and the body holds
        // &lol2;, which is 100 copies of "lol".
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE lolz [\n<!ENTITY lol0 \"lol\">\n");
        for (int i = 1; i <= levels; i++) {
            xml.append("<!ENTITY lol").append(i).append(" \"").append(("&lol" + (i - 1) + ";").repeat(10)).append("\">\n");
        }
        return xml.append("]>\n<lolz>&lol").append(levels).append(";</lolz>").toString();
    }

    private String secretUri() {
        return dir.resolve("secret.txt").toUri().toString();
    }

    private String xmlReadingSecret() throws IOException {
        // Rewritten on each call, so the file exists whenever an entity reads it.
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
        // Collects every character event into one string, which for these documents is the root
        // element's text.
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
        final DeserialBackend deserialBackend = new DeserialBackend(ArmrTestPolicy.reportingTo(events), new String[0], new DeserialConfiguration(1024));
        deserialBackend.applyRules(ArmrTestPolicy.rules(ArmrMarshal.class, marshalRules));

        final XmlParserTrampolineImpl impl = (XmlParserTrampolineImpl) UnsafeUtils.allocateInstance(XmlParserTrampolineImpl.class);
        // Setting this field makes the trampoline consult this backend's rules.
        final Field backend = XmlParserTrampolineImpl.class.getDeclaredField("deserialBackend");
        backend.setAccessible(true);
        backend.set(impl, deserialBackend);
        return impl;
    }
}
