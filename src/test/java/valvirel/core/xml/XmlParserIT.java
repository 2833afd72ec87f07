/*
 * Runs XmlParserApp under the agent with a local ARMR policy that protects against external XML
 * entities, giving it two files: one that starts with a UTF-8 byte order mark and one whose
 * DOCTYPE is cut off. The captured console output is then searched for the agent's block reason
 * and for each parser's own exception.
 */
package valvirel.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testapp.XmlParserApp;
import valvirel.core.StartIT;

/**
 * DOM and StAX parsers of an application under the packaged agent with an XXE rule.
 */
class XmlParserIT {

    private static final String POLICY = String.join("\n",
            "app(\"XXE test\"):",
            "  requires(version: 1.0)",
            "  marshal(\"XXE\"):",
            "    external-xml-entity(reference-limit: 100)",
            "    protect(severity: High)",
            "  endmarshal",
            "endapp",
            "");

    @TempDir
    Path dir;

    @Test
    void externalEntityAfterAByteOrderMarkIsBlockedAndAnUnclosedEntityIsLeftToTheParser() throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "top secret");
        // The shared doctype stops right after the entity's system URI, so the unclosed file ends
        // mid-declaration while the BOM file completes it and uses the entity.
        String doctype = "<?xml version=\"1.0\"?>\n<!DOCTYPE a [<!ENTITY x SYSTEM \"" + secret.toUri() + "\"";
        Path withBom = dir.resolve("bom.xml");
        Files.write(withBom, ("\uFEFF" + doctype + ">]>\n<a>&x;</a>").getBytes(StandardCharsets.UTF_8));
        Path unclosed = Files.writeString(dir.resolve("unclosed.xml"), doctype);
        Path policy = Files.writeString(dir.resolve("xxe.armr"), POLICY);

        // The policy file reaches the agent as a system property; both XML paths become the
        // application's arguments.
        String console = StartIT.runUnderAgent(dir.resolve("console.txt"), List.of("-Doceanic.rules.local=" + policy),
                XmlParserApp.class, withBom.toString(), unclosed.toString());

        assertFalse(console.contains("top secret"), console);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences of the block reason, which must be exactly 2.
        assertEquals(2, console.split("reason=XML is using the external source SYSTEM " + secret.toUri(), -1).length - 1, console);
        assertTrue(console.contains("dom " + withBom + ": java.io.IOException: XML is using the external source"), console);
        // For the unclosed file each parser fails with its own syntax exception rather than the
        // agent's IOException.
        assertTrue(console.contains("dom " + unclosed + ": org.xml.sax.SAXParseException"), console);
        assertTrue(console.contains("stax " + unclosed + ": javax.xml.stream.XMLStreamException"), console);
    }
}
