/*
 * Builds a test harness in which fake servlet requests, responses and sessions, made as dynamic
 * proxies over plain maps and lists, pass through the servlet trampoline's service hook. The
 * request and response traps are wired to HTTP rules parsed from rule text. The constructor first
 * runs install(), which sets up the tainting service, the access types and the string constructor
 * trampoline. It then applies the rules, assembles both trap sets and plants them by reflection in
 * a trampoline implementation that the static hook calls. The tainting service and rule backend
 * are static, so the latest fixture replaces them, and unlinkRules should run between tests so
 * earlier rules' sources switch off.
 */
package valvirel.core.servlet;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import renlera.api.http.ArmrHttp;
import servletcontainer.MemoryOutputStream;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.tainting.AgentTainting;
import valvirel.core.tainting.StringConstructorTrampolineImpl;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.ServletTrampoline;
import valvirel.core.trampolines.StringConstructorTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.xss.XssBackend;
import valvirel.core.utils.UnsafeUtils;

/**
 * The servlet trampoline with the request and response traps built as the agent builds them, its
 * HTTP rules read from ARMR text, and requests and responses of a container kept in memory, over
 * the tainting service the agent builds.
 */
final class ServletFixture {

    /**
     * Reassigned by install on every construction; the static taint helpers read it, so they need
     * a fixture built first or they dereference null.
     */
    private static TaintingService taintingService;

    /**
     * The rules in force, whose taint sources stay switched on until they are unlinked.
     */
    private static HttpRuleBackend httpRuleService;

    /**
     * Filled in arrival order by the rule services made in the constructor; event(index, ...)
     * reads them back by that position.
     */
    final List<ArmrRuleEvent> events = new ArrayList<>();

    ServletFixture(String httpRules) throws Exception {
        // Must come first, because the rule backend and both trap sets below take the tainting
        // service that install assigns.
        install();
        final ArmrRuleServices services = ArmrTestPolicy.reportingTo(events);
        // Overwrites the static backend, so a previous backend that unlinkRules did not empty can
        // no longer be reached to switch its sources off.
        httpRuleService = new HttpRuleBackend(services, taintingService, taintingService);
        httpRuleService.applyRules(ArmrTestPolicy.rules(ArmrHttp.class, httpRules));
        ServletRequestTraps.setTrackRequestContext(true);

        // Options are read from an empty map with one option source, so no user-set values enter,
        // and the traps below take all their settings from this result.
        final AgentOptions options = AgentInitializationSteps.getAgentOptions(new HashMap<>(), EnumSet.of(OptionSource.OCEANIC));
        final ServletAccessors servletAccessors = new ServletAccessors(ServletApiVersion.JAVAX_SERVLET_4);
        final TaintDataOperations taintDataOps = new NaiveTaintDataOperations(4096);
        // The same REDUCE_TAINT_METADATA value goes to the factory and to the request traps, so
        // both treat taint metadata alike.
        final ReloadableServletTaintDataFactory taintDataFactory = new ReloadableServletTaintDataFactory(options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA));
        // The request and response traps share one rule backend and one tainting service, so taint
        // set on request values is held by the same service the response side consults.
        final ServletRequestTraps servletRequestTraps = new ServletRequestTraps(
                false,
                httpRuleService,
                taintingService,
                Tainter.make(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory),
                new DeserialBackend(services, new String[0], new DeserialConfiguration(0)),
                new SanitizationBackend(services),
                options.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME),
                servletAccessors,
                taintDataFactory,
                options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA),
                ServletApiVersion.JAVAX_SERVLET_4);
        final ServletResponseTraps servletResponseTraps = new ServletResponseTraps(
                false,
                new XssBackend(false, httpRuleService, taintingService),
                taintingService,
                taintDataOps,
                httpRuleService,
                ClassNameMatcher.fromSlashOrDotNames("weblogic/servlet/internal/ServletOutputStreamImpl", "weblogic/servlet/jsp/JspWriterImpl"),
                new DisableOutputVerifiers(options.get(DebugOptionsAgentConfig.DISABLE_OUTPUT_VERIFIERS).getValue()),
                options.get(UserOptionsAgentConfig.BUFFERLESS_LEXING),
                options.get(UserOptionsAgentConfig.LEXER_BYTE_ENCODING),
                options.get(DebugOptionsAgentConfig.DISABLE_BYTE_LEXING),
                options.get(DebugOptionsAgentConfig.DISABLE_NON_ASCII_LEXING),
                servletAccessors,
                StringDataWrapperFactory.makeFactory(options.get(UserOptionsAgentConfig.FAST_STRING_LEXING).getValue()));

        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated, its fields set as its constructor would, and it is registered as the one
        // the hooks call.
        final Object impl = UnsafeUtils.allocateInstance(ServletTrampolineImpl.class);
        set(impl, ServletTrampolineImpl.class, "servletRequestTraps", servletRequestTraps);
        set(impl, ServletTrampolineImpl.class, "servletResponseTraps", servletResponseTraps);
        set(null, ServletTrampoline.class, "impl", impl);
    }

    /**
     * Passes the request to the servlet through the hooked service call; the servlet runs the given
     * application code.
     */
    void serve(Request request, Response response, App app) throws Exception {
        // Only service runs application code; init, destroy and the other Servlet calls do nothing
        // and return null.
        final Object servlet = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.servlet.Servlet.class},
                (proxy, method, args) -> {
                    if ("service".equals(method.getName())) {
                        // The casts hold because serve hands the trampoline the request and
                        // response proxies built below.
                        app.run((HttpServletRequest) args[0], (HttpServletResponse) args[1]);
                    }
                    return null;
                });
        // The static hook dispatches to the implementation registered in the constructor; each
        // call builds fresh request and response proxies over the same fake state.
        ServletTrampoline.service(servlet, request.proxy(), response.proxy());
    }

    /**
     * Returns null when the event lacks that extension; an index past the recorded events throws
     * IndexOutOfBoundsException.
     */
    String event(int index, String extension) {
        return events.get(index).getSystemExtensions().get(extension);
    }

    /**
     * Switches the taint sources of the rules in force off again.
     */
    static void unlinkRules() {
        // Guards the case where no fixture has yet been built in this JVM, so there is nothing to
        // unlink.
        if (httpRuleService != null) {
            httpRuleService.applyRules(Collections.emptyList());
        }
    }

    /**
     * The value comes back tainted as from a servlet request with no request description; it needs
     * a fixture built first so the service is set.
     */
    static String taint(String value) {
        return taintingService.newTaintedString(value, new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
    }

    /**
     * Taints the array in place and returns the same array; every byte gets the same TaintData
     * instance, and an empty array gets an empty data array.
     */
    static byte[] taint(byte[] value) {
        final TaintData[] data = new TaintData[value.length];
        Arrays.fill(data, new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
        taintingService.setTaintData(value, data);
        return value;
    }

    interface App {
        void run(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /**
     * Holds session state outside any proxy, so every proxy handed out for one session sees the
     * same attributes and flags.
     */
    static final class Session {
        private static int lastId;
        /**
         * The counter is static and pre-incremented, so ids run S1, S2 and onward across all
         * sessions in the JVM and are never reset between tests.
         */
        final String id = "S" + ++lastId;
        final Map<String, Object> attributes = new HashMap<>();
        boolean isNew;
        boolean invalid;
        /**
         * Set by getSession each time a proxy is handed out, so invalidate always has the request
         * to detach from.
         */
        private Request request;

        private HttpSession proxy() {
            return (HttpSession) Proxy.newProxyInstance(ServletFixture.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "getId": return id;
                        case "isNew": return isNew;
                        case "getAttribute": return attributes.get(args[0]);
                        // Enumerates a copy of the keys, so setAttribute during the enumeration
                        // does not disturb it.
                        case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attributes.keySet()));
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        // Clearing the request's session makes the next getSession on that request
                        // start a fresh session marked new, or return null when asked not to
                        // create one.
                        case "invalidate": invalid = true; request.session = null; return null;
                        default: return identity(proxy, method.getName(), args);
                        }
                    });
        }
    }

    /**
     * Builder-style fake request whose setters return this; its state is read live by each proxy
     * made from it.
     */
    static final class Request {
        final String method;
        final String uri;
        /**
         * Insertion order is kept, so getParameterNames and getParameterMap list names in the
         * order parameter was called.
         */
        final Map<String, String[]> parameters = new LinkedHashMap<>();
        /**
         * Lookups ignore case, so getHeader("host") finds the default Host header; re-adding a
         * name in other case replaces the value but keeps the first spelling as the key.
         */
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<Cookie> cookies = new ArrayList<>();
        Session session;
        Principal user;
        String query;

        Request(String method, String uri) {
            this.method = method;
            this.uri = uri;
            // Every request carries a Host header matching the server name and port the proxy
            // reports.
            headers.put("Host", "shop.example:8080");
        }

        Request parameter(String name, String value) {
            // Each name holds a single value; calling again with the same name replaces it and
            // keeps the name's first position.
            parameters.put(name, new String[] {value});
            return this;
        }

        Request header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Request session(Session session) {
            this.session = session;
            return this;
        }

        private HttpServletRequest proxy() {
            return (HttpServletRequest) Proxy.newProxyInstance(ServletFixture.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "getMethod": return this.method;
                        // getServletPath returns the whole URI as well; getContextPath is not
                        // listed and falls to identity, returning null.
                        case "getRequestURI": case "getServletPath": return uri;
                        case "getRequestURL": return new StringBuffer("http://shop.example:8080" + uri);
                        case "getServerName": case "getLocalName": return "shop.example";
                        case "getLocalAddr": case "getRemoteAddr": return "127.0.0.1";
                        case "getLocalPort": return 8080;
                        case "getQueryString": return query;
                        // Returns the first value or null when the name is absent, e.g. after
                        // parameter("q", "x"), getParameter("q") gives "x" and getParameter("p")
                        // gives null.
                        case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
                        case "getParameterValues": return parameters.get(args[0]);
                        case "getParameterMap": return parameters;
                        case "getParameterNames": return Collections.enumeration(parameters.keySet());
                        case "getHeader": return headers.get(args[0]);
                        // The map holds one string per name, so this enumerates at most one value,
                        // and an empty enumeration rather than null for an absent name.
                        case "getHeaders": return Collections.enumeration(headers.containsKey(args[0]) ? List.of(headers.get(args[0])) : List.of());
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        case "getContentType": return headers.get("Content-Type");
                        // Returns null rather than an empty array when no cookie was added, as
                        // getCookies does in the servlet API.
                        case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
                        case "getUserPrincipal": return user;
                        case "getSession":
                            // Null args means the no-argument getSession(), which creates like
                            // getSession(true); getSession(false) with no session returns null.
                            if (session == null && (args == null || (Boolean) args[0])) {
                                session = new Session();
                                session.isNew = true;
                            }
                            if (session == null) {
                                return null;
                            }
                            // Relinks on every call, so a session shared between requests is
                            // detached from the request that last handed it out.
                            session.request = this;
                            return session.proxy();
                        default: return identity(proxy, method.getName(), args);
                        }
                    });
        }
    }

    /**
     * Records what the application sets on the response; body bytes go to the in-memory stream.
     */
    static final class Response {
        /**
         * One list per header name, looked up without regard to case; setHeader replaces the list,
         * addHeader appends to it.
         */
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<Cookie> cookies = new ArrayList<>();
        final MemoryOutputStream stream = new MemoryOutputStream();
        String contentType = "text/html";
        int status = 200;
        String redirect;
        Integer contentLength;

        private HttpServletResponse proxy() {
            return (HttpServletResponse) Proxy.newProxyInstance(ServletFixture.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "getOutputStream": return stream;
                        case "getContentType": return contentType;
                        // A mutable list is stored so a later addHeader for the same name can
                        // append; List.of alone could not be added to.
                        case "setHeader": headers.put((String) args[0], new ArrayList<>(List.of((String) args[1]))); return null;
                        case "addHeader": headers.computeIfAbsent((String) args[0], name -> new ArrayList<>()).add((String) args[1]); return null;
                        case "addCookie": cookies.add((Cookie) args[0]); return null;
                        // Both sendError overloads store only the status code; a message argument
                        // is dropped.
                        case "sendError": status = (Integer) args[0]; return null;
                        case "sendRedirect": status = 302; redirect = (String) args[0]; return null;
                        // Stays null until setContentLength is called; setContentLengthLong is not
                        // listed and is not recorded.
                        case "setContentLength": contentLength = (Integer) args[0]; return null;
                        default: return identity(proxy, method.getName(), args);
                        }
                    });
        }
    }

    /**
     * Fakes are equal to themselves only; other methods have no result.
     */
    private static Object identity(Object proxy, String name, Object[] args) {
        // hashCode uses the proxy's identity and equals compares references; every other unlisted
        // method, toString included, yields null.
        return "hashCode".equals(name) ? (Object) System.identityHashCode(proxy) : "equals".equals(name) ? (Object) (proxy == args[0]) : null;
    }

    /**
     * Guarded by install's synchronization, so module support and the access types are installed
     * once per JVM.
     */
    private static boolean installed;

    /**
     * Installs what the agent installs before any trampoline is called: the access types, and the
     * taint and string trampolines over the agent's tainting service.
     */
    private static synchronized void install() throws Exception {
        // Runs on every construction, and the result replaces the static service the helpers and
        // traps use.
        taintingService = AgentTainting.install();
        if (!installed) {
            installed = true;
            // Module opens become no-ops, so nothing is opened while the tests run.
            ModuleSupport.install(new ModuleSupport() {
                @Override
                protected void addOpensForJREImpl(String[] packageNames) {
                }

                @Override
                protected void addOpensForClassImpl(Class<?> clazz) {
                }
            });
            // Each access type is installed only if none is present, so one installed earlier in
            // the JVM is kept.
            if (CollectionsAccess.get() == null) {
                CollectionsAccess.install(new CollectionsAccess());
            }
            if (MapAccess.get() == null) {
                MapAccess.install(new MapAccess());
            }
            if (IteratorAccess.get() == null) {
                IteratorAccess.install(new IteratorAccess());
            }
            if (MapEntryAccess.get() == null) {
                MapEntryAccess.install(new MapEntryAccess());
            }
            if (PrintWriterAccess.get() == null) {
                PrintWriterAccess.install(new PrintWriterAccess());
            }
        }
        // Reinstalled on every call, so the string constructor trampoline always holds the
        // tainting service just assigned.
        final Object constructor = UnsafeUtils.allocateInstance(StringConstructorTrampolineImpl.class);
        set(constructor, StringConstructorTrampolineImpl.class, "taintingService", taintingService);
        set(constructor, StringConstructorTrampolineImpl.class, "taintDataOps", new NaiveTaintDataOperations(4096));
        set(null, StringConstructorTrampoline.class, "impl", constructor);
    }

    /**
     * Passing a null target sets a static field, as done for the trampolines' impl fields.
     */
    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
