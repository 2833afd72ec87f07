/*
 * Tests request-side protection rules through ServletFixture. Each test builds a fixture from a
 * rule text and serves Request and Response pairs to an App lambda. The App reads the request or
 * writes the response through ServletTrampoline's hooked calls, so it sees what the agent leaves
 * visible. Outcomes are checked on the events the fixture records, read by index and key, and on
 * the Response's status, headers and stream. They are also checked on what the App recorded, or on
 * whether it ran at all. The rules covered are CSRF tokens, same-origin posts, parameter and
 * method validation, security headers and session fixation.
 */
package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import valvirel.core.servlet.ServletFixture.Request;
import valvirel.core.servlet.ServletFixture.Response;
import valvirel.core.servlet.ServletFixture.Session;
import valvirel.core.trampolines.ServletTrampoline;

/**
 * What the agent does when a request enters a servlet, and what the application then reads from
 * the request through the hooked request calls.
 */
class HttpRequestProtectionTest {

    /**
     * Tokens are bound to the session the page creates and injected into its form and link, so the
     * page's own content length is left out; a later post must carry the form's token.
     */
    @Test
    void synchronizerTokensAreInjectedAndRequiredOnPost() throws Exception {
        // Tokens are required for both GET and POST.
        final ServletFixture fixture = new ServletFixture(
                "  http(\"STP\"):\n    csrf(synchronized-tokens, method: [GET, POST])\n    protect(severity: High)\n  endhttp\n");
        final Request page = new Request("GET", "/form");
        final Response response = new Response();

        fixture.serve(page, response, (req, res) -> {
            // Creating the session here gives the tokens a session to be stored in.
            ServletTrampoline.getSession(req);
            ServletTrampoline.setContentLength(res, 100);
            ((ServletOutputStream) ServletTrampoline.getOutputStream(res)).print(
                    "<form method=\"post\" action=\"/form\"><input name=\"x\"></form><a href=\"/list?p=1\">next</a>");
        });

        final Session session = page.session;
        // The posts below reuse this session, marked as no longer new, as a returning client's
        // session would be.
        session.isNew = false;
        final String postToken = (String) session.attributes.get("_OCEANIC_POST_CSRF_TOKEN");
        final String getToken = (String) session.attributes.get("_OCEANIC_GET_CSRF_TOKEN");
        // Separate tokens are kept for POST forms and for GET links.
        assertNotEquals(postToken, getToken);
        assertNull(response.contentLength);
        // The hidden field goes on a new line right after the form's opening tag. The link gets
        // its token as the first query pair, ahead of p=1.
        assertEquals("<form method=\"post\" action=\"/form\">\n<input type=\"hidden\" name=\"_X-CSRF-TOKEN\" value=\"" + postToken
                + "\" /><input name=\"x\"></form><a href=\"/list?_X-CSRF-TOKEN=" + getToken + "&p=1\">next</a>",
                response.stream.bytes.toString(StandardCharsets.UTF_8));

        final List<String> served = new ArrayList<>();
        final Response refused = new Response();
        // This post carries only x and no token, so it is refused with 403 and its App never runs.
        fixture.serve(new Request("POST", "/form").session(session).parameter("x", "1"), refused, (req, res) -> served.add("without"));
        fixture.serve(new Request("POST", "/form").session(session).parameter("_X-CSRF-TOKEN", postToken), new Response(),
                (req, res) -> served.add("with"));

        // Only the post carrying the form's token reached the App.
        assertEquals(List.of("with"), served);
        assertEquals(403, refused.status);
        assertEquals("Request CSRF token is missing", fixture.event(0, "msg"));
    }

    /**
     * A link whose fragment holds a query, as hash routes do, gets the token in its own query
     * string, which the browser sends.
     */
    @Test
    void synchronizerTokenIsInjectedBeforeTheFragment() throws Exception {
        final ServletFixture fixture = new ServletFixture(
                "  http(\"STP\"):\n    csrf(synchronized-tokens, method: [GET, POST])\n    protect(severity: High)\n  endhttp\n");
        final Request page = new Request("GET", "/app");
        final Response response = new Response();

        fixture.serve(page, response, (req, res) -> {
            ServletTrampoline.getSession(req);
            ((ServletOutputStream) ServletTrampoline.getOutputStream(res)).print("<a href=\"/app#/search?q=shoes\">shoes</a>");
        });

        // The query inside the fragment stays as written; the token starts a new query on the path
        // itself.
        assertEquals("<a href=\"/app?_X-CSRF-TOKEN=" + page.session.attributes.get("_OCEANIC_GET_CSRF_TOKEN") + "#/search?q=shoes\">shoes</a>",
                response.stream.bytes.toString(StandardCharsets.UTF_8));
    }

    /**
     * A post from a foreign origin still reaches the servlet, but without its parameters.
     */
    @Test
    void postFromAForeignOriginLosesItsParameters() throws Exception {
        // same-origin accepts the request's own origin plus the listed partner host, and only for
        // URIs under /account/.
        final ServletFixture fixture = new ServletFixture("  http(\"Same origin\"):\n    uri(\"/account/*\")\n"
                + "    csrf(same-origin, hosts: [\"partner.example\"])\n    protect(severity: High)\n  endhttp\n");
        final List<String> seen = new ArrayList<>();
        final ServletFixture.App app = (req, res) -> seen.add(ServletTrampoline.getParameter(req, "amount"));

        // The four cases are a foreign origin, the request's own host and port, the listed
        // partner, and no Origin header.
        for (String origin : new String[] {"http://evil.example", "http://shop.example:8080", "http://partner.example", null}) {
            final Request request = new Request("POST", "/account/pay").session(new Session()).parameter("amount", "10");
            fixture.serve(origin == null ? request : request.header("Origin", origin), new Response(), app);
        }

        // A null entry means getParameter no longer returned the amount; the App still ran in all
        // four cases.
        assertEquals(Arrays.asList(null, "10", "10", null), seen);
        assertEquals("Source origin does not match target origin", fixture.event(0, "reason"));
        // The events follow the order of the refused requests: the foreign origin first, then the
        // missing header.
        assertEquals("Missing source origin", fixture.event(1, "reason"));
    }

    /**
     * A value that fails is hidden from the parameter getters and left out of the query string,
     * whose other pairs stay as written.
     */
    @Test
    void parameterThatFailsValidationIsHidden() throws Exception {
        // The id parameter must be an unsigned integer, but only on the URI /item.
        final ServletFixture fixture = new ServletFixture("  http(\"Ids\"):\n    uri(\"/item\")\n"
                + "    input-validation(parameters: [\"id\"], match: [integer-unsigned])\n    protect(severity: High)\n  endhttp\n");
        final List<Object> seen = new ArrayList<>();
        final ServletFixture.App app = (req, res) -> {
            seen.add(ServletTrampoline.getParameter(req, "id"));
            seen.add(((Map<?, ?>) ServletTrampoline.getParameterMap(req)).keySet());
            seen.add(ServletTrampoline.getQueryString(req));
        };
        final Request refused = new Request("GET", "/item").parameter("id", "12a").parameter("q", "a&b");
        // The raw query is set by hand so the test can check what is left of it once id is
        // removed.
        refused.query = "id=12a&q=a%26b";

        fixture.serve(refused, new Response(), app);
        fixture.serve(new Request("GET", "/item").parameter("id", "12"), new Response(), app);
        fixture.serve(new Request("GET", "/other").parameter("id", "x"), new Response(), app);

        // Each request adds three entries: the id value, the parameter map's keys and the query
        // string. The first request loses id everywhere, and the query keeps q's encoding plus the
        // trailing ampersand. "12" passes. "/other" is outside the rule, so "x" is kept. The last
        // two requests set no query, hence null.
        assertEquals(Arrays.asList(null, Set.of("q"), "q=a%26b&", "12", Set.of("id"), null, "x", Set.of("id"), null), seen);
        assertEquals("12a", fixture.event(0, "value"));
        assertEquals("integer-unsigned", fixture.event(0, "validationRule"));
    }

    @Test
    void requestWithARefusedMethodNeverReachesTheServlet() throws Exception {
        // Even at severity Low, a refused method stops the request.
        final ServletFixture fixture = new ServletFixture(
                "  http(\"Methods\"):\n    input-validation(method, match: [GET, POST])\n    protect(severity: Low)\n  endhttp\n");
        final List<String> served = new ArrayList<>();

        fixture.serve(new Request("PUT", "/item"), new Response(), (req, res) -> served.add("PUT"));
        fixture.serve(new Request("POST", "/item"), new Response(), (req, res) -> served.add("POST"));

        assertEquals(List.of("POST"), served);
        // Only the PUT was reported.
        assertEquals(1, fixture.events.size());
    }

    /**
     * The header is set before the servlet runs; one the application adds itself replaces it.
     */
    @Test
    void securityHeadersAreSetAndGiveWayToTheApplications() throws Exception {
        // log: false suppresses events, so the test also checks that nothing is recorded.
        final ServletFixture fixture = new ServletFixture("  http(\"Headers\"):\n    uri(\"/app/*\")\n"
                + "    set-headers(\"X-Frame-Options\": \"DENY\", \"X-Content-Type-Options\": \"nosniff\")\n    protect(log: false)\n  endhttp\n");
        final Response response = new Response();
        final Response elsewhere = new Response();

        fixture.serve(new Request("GET", "/app/page"), response,
                (req, res) -> ServletTrampoline.addHeader(res, "X-Frame-Options", "SAMEORIGIN"));
        fixture.serve(new Request("GET", "/static/page"), elsewhere, (req, res) -> { });

        // The App's value replaced the rule's header instead of being added next to it.
        assertEquals(List.of("SAMEORIGIN"), response.headers.get("X-Frame-Options"));
        assertEquals(List.of("nosniff"), response.headers.get("X-Content-Type-Options"));
        assertTrue(elsewhere.headers.isEmpty());
        assertTrue(fixture.events.isEmpty());
    }

    /**
     * A header set for a narrower path stays off the other requests of the broader path.
     */
    @Test
    void headersOfANarrowerPathStayOnIt() throws Exception {
        // The Admin rule's URI lies inside the App rule's URI.
        final ServletFixture fixture = new ServletFixture("  http(\"App\"):\n    uri(\"/app/*\")\n"
                + "    set-headers(\"X-Frame-Options\": \"DENY\")\n    protect(log: false)\n  endhttp\n"
                + "  http(\"Admin\"):\n    uri(\"/app/admin/*\")\n"
                + "    set-headers(\"Cache-Control\": \"no-store\")\n    protect(log: false)\n  endhttp\n");
        final Response page = new Response();
        final Response admin = new Response();

        fixture.serve(new Request("GET", "/app/page"), page, (req, res) -> { });
        fixture.serve(new Request("GET", "/app/admin/users"), admin, (req, res) -> { });

        // The broader page gets exactly one header, with no Cache-Control.
        assertEquals(Map.of("X-Frame-Options", List.of("DENY")), page.headers);
        // A request under the narrower path gets the headers of both rules.
        assertEquals(List.of("DENY"), admin.headers.get("X-Frame-Options"));
        assertEquals(List.of("no-store"), admin.headers.get("Cache-Control"));
    }

    /**
     * An authenticated request gets a new session with the old one's attributes, once.
     */
    @Test
    void authenticatedSessionGetsANewId() throws Exception {
        final ServletFixture fixture = new ServletFixture("  http(\"Fixation\"):\n    session-fixation()\n    protect()\n  endhttp\n");
        final Session fixed = new Session();
        fixed.attributes.put("cart", "3 items");
        final List<String> ids = new ArrayList<>();
        // getSession(req, false) returns the existing session without creating one, so the App
        // records the id the agent left on the request.
        final ServletFixture.App app = (req, res) -> ids.add(((HttpSession) ServletTrampoline.getSession(req, false)).getId());

        // With no user, the fixed session is kept as it is.
        final Request anonymous = new Request("GET", "/account").session(fixed);
        fixture.serve(anonymous, new Response(), app);
        final Request login = new Request("GET", "/account").session(fixed);
        // A user principal makes this the authenticated request that triggers the swap.
        login.user = () -> "alice";
        fixture.serve(login, new Response(), app);
        // login.session now holds the new session the agent put on that request.
        final Request next = new Request("GET", "/account").session(login.session);
        next.user = login.user;
        fixture.serve(next, new Response(), app);

        // The anonymous request kept the old id. The login got a new id, and the next request
        // keeps that new id, so the swap happens once. The old session is invalidated and its cart
        // attribute moves to the new one.
        assertEquals(fixed.id, ids.get(0));
        assertNotEquals(fixed.id, ids.get(1));
        assertEquals(ids.get(1), ids.get(2));
        assertTrue(fixed.invalid);
        assertEquals("3 items", login.session.attributes.get("cart"));
        assertFalse(next.session.invalid);
    }
}
