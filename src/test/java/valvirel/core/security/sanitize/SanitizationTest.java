/*
 * Tests the sanitization layer on four paths: StringSanitizer.match classifying single strings, a
 * SanitizationBackend built from a rule text that reports its rule events into the events list,
 * the Inspector walking a whole document, and the SanitizationTrampoline exit hooks. The hooks run
 * against an implementation assembled by reflection around a backend. Every test runs inside a
 * request event started with the URI /shop/checkout and ended after the test. The module support
 * is replaced once before all tests. backend must be called on the test instance, because the
 * reporting policy writes into that instance's events list.
 */
package valvirel.core.security.sanitize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import renlera.api.sanitization.ArmrSanitization;
import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.env.ModuleSupport;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.logging.VMLog;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.trampolines.SanitizationTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * Request payloads are classified by the string sanitizers; a sanitization rule rejects the
 * harmful kinds, and its undetermined setting decides about payloads no sanitizer recognises.
 */
class SanitizationTest {

    /**
     * Format template whose %s is the undetermined safe flag. The rule covers only URIs under
     * /shop/ and skips the attribute named comment. Its log: true makes undetermined payloads
     * reported even when they are let through.
     */
    private static final String SHOP_RULE = "  sanitization(\"Shop\"):\n    uri(\"/shop/*\")\n"
            + "    ignore(attribute: [\"comment\"])\n    undetermined(safe: %s, log: true)\n    protect(severity: High)\n"
            + "  endsanitization\n";

    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * an empty list.
     */
    private final List<ArmrRuleEvent> events = new ArrayList<>();
    private ThreadEvent request;

    /**
     * Outside the agent no packages need opening; the Inspector only looks up a JDK class by name.
     */
    @BeforeAll
    static void installModuleSupport() {
        ModuleSupport.install(new ModuleSupport() {
            @Override
            protected void addOpensForJREImpl(String[] packageNames) {
            }

            @Override
            protected void addOpensForClassImpl(Class<?> clazz) {
            }
        });
    }

    @BeforeEach
    void startRequest() {
        request = ServletServiceEvent.startEvent();
        ServletServiceEvent.setCurrentHttpRequestURI(request, "/shop/checkout");
    }

    @AfterEach
    void endRequest() {
        // Ends the event started for this test, so the next test does not inherit its request or
        // URI.
        request.endEvent();
    }

    @Test
    void jsonDocumentWithMarkupIsRejectedAndReported() throws Exception {
        // Undetermined values are let through here, so the rejection can only come from the MARKUP
        // class of the remark value.
        final Inspector inspector = new Inspector(backend(String.format(SHOP_RULE, "true")), NoopTaintingService.INSTANCE, null);
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("name", "Jane Doe");
        document.put("qty", "2");
        document.put("remark", "<script>alert(1)</script>");

        assertThrows(SanitizerException.class, () -> inspector.inspect(document));

        // Only the markup value is reported: the name classifies as TEXT and the quantity as
        // NUMBER, and both are harmless kinds.
        assertEquals(1, events.size());
        final Map<String, String> extensions = events.get(0).getSystemExtensions();
        assertEquals("A payload has been classified as malicious", extensions.get("msg"));
        assertEquals("MARKUP", extensions.get("reason"));
        // A map value is named by its key, in the form MAP_KEY["key"].
        assertEquals("MAP_KEY[\"remark\"]", extensions.get("attribute"));
        assertEquals("<script>alert(1)</script>", extensions.get("payload"));
    }

    @Test
    void harmlessDocumentPassesUnreported() throws Exception {
        // Undetermined values are rejected here, so the test passes only if every value lands in a
        // harmless class. The apostrophe name and the e-mail address are TEXT, and -2.5 is NUMBER.
        final Inspector inspector = new Inspector(backend(String.format(SHOP_RULE, "false")), NoopTaintingService.INSTANCE, null);
        final Map<String, Object> document = new LinkedHashMap<>();
        document.put("name", "Jane O'Brien");
        document.put("email", "jane.doe@example.com");
        document.put("qty", "-2.5");

        // When nothing is rejected, inspect returns the very map it was given.
        assertSame(document, inspector.inspect(document));
        assertTrue(events.isEmpty());
    }

    @Test
    void classifiesPayloads() {
        assertClassified(StringSanitizer.NUMBER, "42", "-3.5e2", ".5");
        // true and non-ASCII letters such as Ü still count as ALPHANUMERIC.
        assertClassified(StringSanitizer.ALPHANUMERIC, "John_Doe", "true", "Übersicht");
        // The empty string counts as TEXT, not UNDETERMINED.
        assertClassified(StringSanitizer.TEXT, "Hello, world!", "jane.doe@example.com", "it's (almost) done", "");
        // Backslash separators count as traversal, and so does a bare "..".
        assertClassified(StringSanitizer.PATH_TRAVERSAL, "../../etc/passwd", "a\\..\\b", "..");
        // The javascript: scheme is matched regardless of case, and a lone comment opener is
        // enough.
        assertClassified(StringSanitizer.MARKUP, "<img src=x onerror=alert(1)>", "</p>", "JavaScript:alert(1)", "<!--");
        assertClassified(StringSanitizer.SQL, "x' OR '1'='1", "1; DROP TABLE users", "1 union all select password from users",
                "admin'--", "1 /* c */");
        assertClassified(StringSanitizer.EXPRESSION, "${jndi:ldap://x/a}", "$(id)", "`id`", "#{7*7}");
        // null and strings with |, % or = match no sanitizer and fall into UNDETERMINED.
        assertClassified(StringSanitizer.UNDETERMINED, "a|b", "50%", "x=1", null);

        // Exactly NUMBER, ALPHANUMERIC and TEXT report isSafe() as true; the failure message names
        // the sanitizer.
        for (StringSanitizer sanitizer : StringSanitizer.values()) {
            final boolean harmless = sanitizer == StringSanitizer.NUMBER || sanitizer == StringSanitizer.ALPHANUMERIC
                    || sanitizer == StringSanitizer.TEXT;
            assertEquals(harmless, sanitizer.isSafe(), sanitizer.name());
        }
    }

    @Test
    void undeterminedPayloadIsAnAttackUnlessTheRuleCallsItSafe() throws Exception {
        final LoggingDetails parameter = LoggingDetails.requestParameter("q");

        // "a|b" is UNDETERMINED; with safe: false it becomes ATTACK, and the event carries
        // UNDETERMINED as its reason.
        assertEquals(SanitizerResult.ATTACK, backend(String.format(SHOP_RULE, "false")).logAndSanitize("a|b", parameter, "/shop/cart"));
        assertEquals("UNDETERMINED", events.get(0).getSystemExtensions().get("reason"));
        // Both backends report into the same list, so it is cleared to make get(0) below the
        // second backend's event.
        events.clear();

        // With safe: true the same payload is let through, but log: true still reports it, with
        // its own message.
        assertEquals(SanitizerResult.SAFE, backend(String.format(SHOP_RULE, "true")).logAndSanitize("a|b", parameter, "/shop/cart"));
        assertEquals("A payload could not be classified", events.get(0).getSystemExtensions().get("msg"));
    }

    @Test
    void ruleAppliesOnlyUnderItsUriAndNotToIgnoredAttributes() throws Exception {
        final SanitizationBackend backend = backend(String.format(SHOP_RULE, "false"));
        final String markup = "<b>bold</b>";

        assertEquals(SanitizerResult.ATTACK, backend.logAndSanitize(markup, LoggingDetails.requestParameter("q"), "/shop/cart"));
        assertEquals(SanitizerResult.SAFE, backend.logAndSanitize(markup, LoggingDetails.requestParameter("q"), "/blog/shop/cart"));
        // The rule's ignored attributes are matched by parameter name, so "comment" skips the
        // check.
        assertEquals(SanitizerResult.SAFE, backend.logAndSanitize(markup, LoggingDetails.requestParameter("comment"), "/shop/cart"));
        // A single markup value among an array's values makes the whole array an attack.
        assertEquals(SanitizerResult.ATTACK,
                backend.logAndSanitize(new String[] {"fine", markup}, LoggingDetails.requestParameterValues("q"), "/shop/cart"));
        assertFalse(events.isEmpty());
    }

    @Test
    void boundJsonSpringAndJaxbValuesAreRefusedByTheExitHooks() throws Throwable {
        // Tainting of XML and JSON is left on, so the JSON hook checks the map.
        installTrampoline(backend(String.format(SHOP_RULE, "true")), "false");
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("remark", "<script>alert(1)</script>");
        final Order order = new Order();

        // assertRefused requires exactly IOException, the type the JSON hook's caller declares.
        assertRefused(IOException.class, () -> SanitizationTrampoline.objectMapper_readMapAndClose(null, null, null, null, json));
        assertRefused(Exception.class,
                () -> SanitizationTrampoline.pathVariableMethodArgumentResolver_resolveName(null, null, "id", null, null, "${jndi:x}"));
        // Events arrive in call order, so index 1 belongs to the path variable refusal; its class
        // is EXPRESSION.
        assertEquals("REQUEST_PATH_VARIABLE[\"id\"]", events.get(1).getSystemExtensions().get("attribute"));
        // Without JAXB on the class path a plain exception stands in for JAXBException.
        assertRefused(Exception.class, () -> SanitizationTrampoline.unmarshallerImpl_unmarshal0_inputStream(null, order, null, null, order));
        // The unmarshal hook inspects the fields of the object it returns; Order's remark field is
        // markup.
        assertEquals("OBJECT_FIELD[\"remark\"]", events.get(2).getSystemExtensions().get("attribute"));
        // A request parameter is matched against the rule's ignored attributes by its name.
        assertEquals("<b>", SanitizationTrampoline.requestParamMethodArgumentResolver_resolveName(null, null, "comment", null, null, "<b>"));
        // The ignored comment parameter added no event.
        assertEquals(3, events.size());

        // Installing again replaces the static impl; with XML and JSON tainting disabled the JSON
        // hook returns the map untouched and reports nothing.
        installTrampoline(backend(String.format(SHOP_RULE, "true")), "true");
        assertSame(json, SanitizationTrampoline.objectMapper_readMapAndClose(null, null, null, null, json));
        assertEquals(3, events.size());
    }

    @Test
    void multipartPartWithAnUnquotedNameIsAParameterOfThatName() {
        // The part name is given without quotes.
        final MultiPartData part = MultiPartDataParser.parse(new MultiPartData(),
                "Content-Disposition: form-data; name=remark\r\n".getBytes(StandardCharsets.UTF_8));

        assertTrue(part.isParamType());
        assertEquals("remark", part.getName());
    }

    /**
     * Final fields with constant values, read by the unmarshal hook as if bound from a document.
     * item is a plain word, while remark is markup.
     */
    static final class Order {
        final String item = "book";
        final String remark = "<img src=x onerror=alert(1)>";
    }

    /**
     * Any Throwable is caught, but the class must be exactly the given type, so a subclass fails.
     * The message must also be the standard malicious-payload text.
     */
    private static void assertRefused(Class<? extends Exception> type, Executable hook) {
        final Exception refused = (Exception) assertThrows(Throwable.class, hook);
        assertSame(type, refused.getClass());
        assertEquals("A payload has been classified as malicious", refused.getMessage());
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so the implementation is
     * allocated, its fields are set as its constructor would and it is installed; the option value
     * is read as the agent reads its options. A refusal it cannot type is logged, so the log is set up.
     */
    private static void installTrampoline(SanitizationBackend backend, String disableXmlJsonTainting) throws Exception {
        VMLog.configureInstance(null, 0, new String[0]);
        // The option is parsed from a one-entry map, as if it were given at agent startup.
        final AgentOptions options = AgentInitializationSteps.getAgentOptions(
                Collections.singletonMap("oceanic.DisableXmlJsonTainting", disableXmlJsonTainting), OptionSource.AGENT_STARTUP_OPTIONS);
        // allocateInstance creates the object without running its constructor.
        final Object impl = UnsafeUtils.allocateInstance(SanitizationTrampolineImpl.class);
        set(impl, SanitizationTrampolineImpl.class, "sanitizationBackend", backend);
        set(impl, SanitizationTrampolineImpl.class, "taintingService", NoopTaintingService.INSTANCE);
        set(impl, SanitizationTrampolineImpl.class, "shouldDisableXmlJsonTainting", options.get(UserOptionsAgentConfig.DISABLE_XML_JSON_TAINTING));
        set(null, SanitizationTrampoline.class, "impl", impl);
    }

    /**
     * setAccessible makes private fields writable. An unknown name throws NoSuchFieldException,
     * which fails the calling test.
     */
    private static void set(final Object target, final Class<?> type, final String name, final Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void assertClassified(StringSanitizer expected, String... payloads) {
        for (String payload : payloads) {
            // The payload is the failure message, so a mismatch names the string that was
            // misclassified.
            assertEquals(expected, StringSanitizer.match(payload), payload);
        }
    }

    /**
     * The backend reports into this instance's events. applyRules must return true, so a rule text
     * that does not apply fails the test right here.
     */
    private SanitizationBackend backend(String rules) throws Exception {
        final SanitizationBackend backend = new SanitizationBackend(ArmrTestPolicy.reportingTo(events));
        assertTrue(backend.applyRules(ArmrTestPolicy.rules(ArmrSanitization.class, rules)));
        return backend;
    }
}
