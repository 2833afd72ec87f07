/*
 * Checks that once Spring reports an application context ready through the start trampoline, the
 * discovery controller installed with the host's capabilities writes a start line and one JSON
 * record per route to standard error. The setup plants the trampoline implementation in a static
 * field and replaces module opening with no-ops. Each test clears the shared static context holder
 * and captures System.err, which is restored afterwards. Tests must call install() before ready(),
 * and written() makes each record's node id and timestamp constant so that whole lines can be
 * compared.
 */
package valvirel.core.apip.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.pattern.PathPatternParser;

import valvirel.core.ai.AgentInterfaceSpi;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.env.ModuleSupport;
import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * When Spring Boot reports its application ready, the routes of its request mappings are sent to
 * the host that asked for them, one JSON record per path and HTTP method.
 */
class SpringBootApiDiscoveryTest {

    /**
     * Captured when the class loads, before any test swaps System.err, so restoreStandardError can
     * put back the real stream.
     */
    private static final PrintStream STANDARD_ERROR = System.err;

    /**
     * An instance field, so with JUnit's default per-test instance each test starts with an empty
     * buffer.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Its three handlers cover path variables, optional request parameters, body, header and
     * cookie arguments, produces and consumes, a negated parameter condition, a header condition,
     * and a mapping with no HTTP method.
     */
    @RestController
    @RequestMapping("/items")
    public static class Items {
        @GetMapping(path = "/{id}", produces = "application/json")
        public String get(@PathVariable("id") String id, @RequestParam(name = "fields", required = false) String fields) {
            return id;
        }

        /**
         * With no path this maps to the class prefix, so the expected record has path "/items";
         * the expected output lists the negated "!dryRun" as "!(dryRun.x,dryRun,dryRun.y)".
         */
        @PostMapping(consumes = "application/json", params = "!dryRun", headers = "X-Token")
        public void add(@RequestBody String body, @RequestHeader("X-Token") String token,
                @CookieValue(name = "session", defaultValue = "none") String session) {
        }

        /**
         * No HTTP method is named, so the expected record reports the method as "*".
         */
        @RequestMapping("/all")
        public String all() {
            return "";
        }
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so the implementation is
     * allocated and made the target of the hook as its constructor would.
     */
    @BeforeAll
    static void installTrampoline() throws Exception {
        // The overrides do nothing, so code that asks for module opens goes on without changing
        // module access.
        ModuleSupport.install(new ModuleSupport() {
            @Override
            protected void addOpensForJREImpl(String[] packageNames) {
            }

            @Override
            protected void addOpensForClassImpl(Class<?> clazz) {
            }
        });
        Object impl = UnsafeUtils.allocateInstance(SpringBootApplicationStartTrampolineImpl.class);
        Field target = SpringBootApplicationStartTrampoline.class.getDeclaredField("impl");
        target.setAccessible(true);
        // The receiver is null because "impl" is static; after this, onApplicationReady calls
        // reach the allocated implementation.
        target.set(null, impl);
    }

    /**
     * No application is ready before a test, and what the host writes on standard error is kept.
     */
    @BeforeEach
    void noApplicationYet() {
        // The holder is static and shared by every test, so it is cleared before each one.
        SpringBootApplicationContextAccess.setApplicationContext(null);
        // Autoflush is on, so each line the host prints reaches the buffer at once.
        System.setErr(new PrintStream(written, true));
    }

    @AfterEach
    void restoreStandardError() {
        System.setErr(STANDARD_ERROR);
    }

    /**
     * Installs discovery as the agent does at start, with the stand-in host's capabilities as the
     * agent reads them.
     */
    private static void install() {
        // The request adapter is passed both to install and to the status callback adapter, so
        // both work on the same request object.
        AgentInterfaceSpi host = ReflectiveAgentInterfaceSpi.getOceanicAgentSpi();
        AgentDiscoveryRequestAdapter request = new AgentDiscoveryRequestAdapter(host.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS));
        DiscoveryController.install(request, new AgentDiscoveryStatusCallbackAdapter(host.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK), request),
                SpringBootApplicationContextAccess.PROVIDER);
    }

    /**
     * The lines the host wrote, with the node id and the time of the run made constant.
     */
    private List<String> written() {
        // For example, a line starting {"nodeId":"n-7","discoveryTimestamp":12345, becomes
        // {"nodeId":"node","discoveryTimestamp":0, while the start message, which does not match
        // the pattern, is left unchanged.
        return written.toString().lines()
                .map(line -> line.replaceFirst("^\\{\"nodeId\":\"[^\"]+\",\"discoveryTimestamp\":\\d+,", "{\"nodeId\":\"node\",\"discoveryTimestamp\":0,"))
                .collect(Collectors.toList());
    }

    /**
     * With pathPatterns true the mapping parses routes with PathPatternParser; with false the
     * mapping keeps its default, and the two tests cover one setting each.
     */
    private static GenericApplicationContext context(boolean pathPatterns) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(Items.class);
        // A supplier builds the mapping, so the parser is set before refresh initialises the bean
        // and it scans the handler methods.
        context.registerBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class, () -> {
            RequestMappingHandlerMapping mapping = new RequestMappingHandlerMapping();
            if (pathPatterns) {
                mapping.setPatternParser(new PathPatternParser());
            }
            return mapping;
        });
        context.registerBean("requestMappingHandlerAdapter", RequestMappingHandlerAdapter.class);
        context.refresh();
        return context;
    }

    private static void ready(GenericApplicationContext context) {
        // Only the context is given, and the tests show that discovery works from it alone.
        SpringBootApplicationStartTrampoline.onApplicationReady(null, null, context, null);
    }

    @Test
    void theHostWritesTheRoutesOnceTheApplicationIsReady() {
        // Installing writes nothing while no application is ready.
        install();
        assertEquals(List.of(), written());

        ready(context(true));

        String common = "{\"nodeId\":\"node\",\"discoveryTimestamp\":0,\"schemaVersion\":\"1\",\"framework\":\"Spring\",\"type\":\"REST/API\",";
        String items = "\"controllerMethod\":{\"methodDescriptor\":\"valvirel/core/apip/integration/SpringBootApiDiscoveryTest$Items.";
        List<String> lines = written();
        // The records follow the start line and are compared as sets, because their order is not
        // asserted.
        assertEquals("[valvirel] API discovery started", lines.get(0));
        assertEquals(new TreeSet<>(List.of(
                common + "\"path\":\"/items/{id}\",\"method\":\"GET\"," + items + "get(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;\","
                        + "\"controller\":\"Items\"},\"parameters\":[{\"type\":\"java.lang.String\",\"location\":\"requestPath\",\"name\":\"id\"},"
                        + "{\"type\":\"java.lang.String\",\"location\":\"requestParameter\",\"name\":\"fields\"}],"
                        + "\"routing\":{\"produces\":[\"application/json\"],\"additionalRouting\":false}}",
                common + "\"path\":\"/items\",\"method\":\"POST\"," + items + "add(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V\","
                        + "\"controller\":\"Items\"},\"parameters\":[{\"type\":\"java.lang.String\",\"location\":\"requestBody\",\"name\":null},"
                        + "{\"type\":\"java.lang.String\",\"location\":\"header\",\"name\":\"X-Token\"},"
                        + "{\"type\":\"java.lang.String\",\"location\":\"cookie\",\"name\":\"session\"}],"
                        + "\"routing\":{\"consumes\":[\"application/json\"],\"params\":[\"!(dryRun.x,dryRun,dryRun.y)\"],\"headers\":[\"X-Token\"],"
                        + "\"additionalRouting\":false}}",
                common + "\"path\":\"/items/all\",\"method\":\"*\"," + items + "all()Ljava/lang/String;\",\"controller\":\"Items\"},"
                        + "\"parameters\":[],\"routing\":{\"additionalRouting\":false}}")),
                new TreeSet<>(lines.subList(1, lines.size())));
    }

    @Test
    void discoveryRunsOnlyOnce() {
        install();
        GenericApplicationContext context = context(false);
        ready(context);
        ready(context);

        List<String> lines = written();
        // 4 is the start line plus the three routes of Items; a second discovery would add at
        // least three more lines.
        assertEquals(4, lines.size(), lines.toString());
        // Route records are also produced when the mapping keeps its default path matching.
        assertTrue(lines.get(1).contains("\"path\":\"/items"), lines.get(1));
    }
}
