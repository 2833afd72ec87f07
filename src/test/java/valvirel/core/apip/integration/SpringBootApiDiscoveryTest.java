package valvirel.core.apip.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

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

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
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

    @RestController
    @RequestMapping("/items")
    public static class Items {
        @GetMapping(path = "/{id}", produces = "application/json")
        public String get(@PathVariable("id") String id, @RequestParam(name = "fields", required = false) String fields) {
            return id;
        }

        @PostMapping(consumes = "application/json", params = "!dryRun", headers = "X-Token")
        public void add(@RequestBody String body, @RequestHeader("X-Token") String token,
                @CookieValue(name = "session", defaultValue = "none") String session) {
        }

        @RequestMapping("/all")
        public String all() {
            return "";
        }
    }

    /**
     * The host's side: whether it wants a discovery, and what it received.
     */
    private static final class Host implements ApiDiscoveryRequestStatus, ApiDiscoveryCallback {
        boolean wanted;
        final List<Runnable> listeners = new ArrayList<>();
        final List<String> received = new ArrayList<>();

        @Override
        public boolean shouldDiscover() {
            return wanted;
        }

        @Override
        public String getNodeId() {
            return "node-1";
        }

        @Override
        public void addChangeListener(Runnable listener) {
            listeners.add(listener);
        }

        @Override
        public void discoveryStarted(long contextId) {
            received.add("started");
        }

        @Override
        public void discoveryCompleted(Collection<String> apis) {
            apis.forEach(api -> received.add(api.replaceFirst("\"discoveryTimestamp\":\\d+", "\"discoveryTimestamp\":0")));
        }

        @Override
        public void discoveryFailed(Throwable cause) {
            received.add("failed " + cause);
        }
    }

    /**
     * The trampoline refuses construction outside the bootstrap loader, so the implementation is
     * allocated and made the target of the hook as its constructor would.
     */
    @BeforeAll
    static void installTrampoline() throws Exception {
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
        target.set(null, impl);
    }

    /**
     * No application is ready before a test.
     */
    @BeforeEach
    void noApplicationYet() {
        SpringBootApplicationContextAccess.setApplicationContext(null);
    }

    private static Host install(boolean wanted) {
        Host host = new Host();
        host.wanted = wanted;
        AgentDiscoveryRequestAdapter request = new AgentDiscoveryRequestAdapter(host);
        DiscoveryController.install(request, new AgentDiscoveryStatusCallbackAdapter(host, request), SpringBootApplicationContextAccess.PROVIDER);
        return host;
    }

    private static GenericApplicationContext context(boolean pathPatterns) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(Items.class);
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
        SpringBootApplicationStartTrampoline.onApplicationReady(null, null, context, null);
    }

    @Test
    void theRoutesAreSentOnceTheApplicationIsReady() {
        Host host = install(true);
        assertEquals(List.of(), host.received);

        ready(context(true));

        String common = "{\"nodeId\":\"node-1\",\"discoveryTimestamp\":0,\"schemaVersion\":\"1\",\"framework\":\"Spring\",\"type\":\"REST/API\",";
        String items = "\"controllerMethod\":{\"methodDescriptor\":\"valvirel/core/apip/integration/SpringBootApiDiscoveryTest$Items.";
        assertEquals("started", host.received.get(0));
        assertEquals(new TreeSet<>(List.of(
                common + "\"path\":\"/items/{id}\",\"method\":\"GET\"," + items + "get(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;\","
                        + "\"controller\":\"Items\"},\"parameters\":[{\"type\":\"class java.lang.String\",\"location\":\"requestPath\",\"name\":\"id\"},"
                        + "{\"type\":\"class java.lang.String\",\"location\":\"requestParameter\",\"name\":\"fields\"}],"
                        + "\"routing\":{\"produces\":[\"application/json\"],\"additionalRouting\":false}}",
                common + "\"path\":\"/items\",\"method\":\"POST\"," + items + "add(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V\","
                        + "\"controller\":\"Items\"},\"parameters\":[{\"type\":\"class java.lang.String\",\"location\":\"requestBody\",\"name\":null},"
                        + "{\"type\":\"class java.lang.String\",\"location\":\"header\",\"name\":\"X-Token\"},"
                        + "{\"type\":\"class java.lang.String\",\"location\":\"cookie\",\"name\":\"session\"}],"
                        + "\"routing\":{\"consumes\":[\"application/json\"],\"params\":[\"!(dryRun.x,dryRun,dryRun.y)\"],\"headers\":[\"X-Token\"],"
                        + "\"additionalRouting\":false}}",
                common + "\"path\":\"/items/all\",\"method\":\"*\"," + items + "all()Ljava/lang/String;\",\"controller\":\"Items\"},"
                        + "\"parameters\":[],\"routing\":{\"additionalRouting\":false}}")),
                new TreeSet<>(host.received.subList(1, host.received.size())));
    }

    @Test
    void discoveryWaitsForTheHostToAskAndRunsOnlyOnce() {
        Host host = install(false);
        GenericApplicationContext context = context(false);
        ready(context);
        assertEquals(List.of(), host.received);

        host.wanted = true;
        host.listeners.forEach(Runnable::run);
        ready(context);

        assertEquals("started", host.received.get(0));
        assertEquals(4, host.received.size(), host.received.toString());
        assertTrue(host.received.get(1).contains("\"path\":\"/items"), host.received.get(1));
    }
}
