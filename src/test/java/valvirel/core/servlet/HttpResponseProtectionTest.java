/*
 * Tests response-side protection through ServletFixture: XSS lexing of the output, line breaks in
 * headers and cookies, and redirects to foreign hosts. Data is tainted either by request
 * parameters, under input(http), or directly by ServletFixture.taint. Only tainted data with a
 * harmful shape is refused, and untainted output with the same shape passes. Rules are unlinked
 * after each test, so their taint sources do not leak into the next one. The last test checks with
 * a generated class file which interface calls the servlet trampoline's hooks match.
 */
package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvirel.core.servlet.ServletFixture.taint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.servlet.ServletFixture.Request;
import valvirel.core.servlet.ServletFixture.Response;
import valvirel.core.trampolines.ServletTrampoline;

/**
 * What the application writes to a response, through the hooked response calls.
 */
class HttpResponseProtectionTest {

    /**
     * Applies to every URI. input(http) makes request data tainted, and the strict policy refuses
     * markup in it.
     */
    private static final String XSS = "  http(\"XSS\"):\n    uri(\"*\")\n    xss(policy: strict)\n    input(http)\n    protect(severity: High)\n  endhttp\n";

    /**
     * Unlinking the rules switches their taint sources off again.
     */
    @AfterEach
    void unlinkRules() {
        ServletFixture.unlinkRules();
    }

    @Test
    void taintedMarkupInTheOutputClosesTheResponse() throws Exception {
        final ServletFixture fixture = new ServletFixture(XSS);
        final Response response = new Response();

        // The parameter is markup, so printing it taints the output stream.
        fixture.serve(new Request("GET", "/hello").parameter("q", "<script>alert(1)</script>"), response, (req, res) -> {
            final ServletOutputStream out = (ServletOutputStream) ServletTrampoline.getOutputStream(res);
            out.print("<p>");
            // The refused print throws, and the response stays closed afterwards.
            assertThrows(IOException.class, () -> out.print(ServletTrampoline.getParameter(req, "q")));
            out.print("</p>");
        });

        // Only the output written before the refusal remains; the later "</p>" is not written.
        assertEquals("<p>", response.stream.bytes.toString(StandardCharsets.UTF_8));
        assertTrue(response.stream.closed);
        // The event reports the protect action, and its message is the tainted payload.
        assertEquals(List.of("protect", "<script>alert(1)</script>"), List.of(fixture.event(0, "act"), fixture.event(0, "msg")));
    }

    /**
     * Bytes are decoded by the agent itself, whose own calls keep no taint unless it is carried over.
     */
    @Test
    void taintedBytesAreLexedAndUntaintedMarkupPasses() throws Exception {
        final ServletFixture fixture = new ServletFixture(XSS);
        final Response response = new Response();

        fixture.serve(new Request("GET", "/hello"), response, (req, res) -> {
            final ServletOutputStream out = (ServletOutputStream) ServletTrampoline.getOutputStream(res);
            // Untainted bytes with markup are written unchanged.
            out.write("<p><b>".getBytes(StandardCharsets.UTF_8));
            assertThrows(IOException.class, () -> out.write(taint("<i>".getBytes(StandardCharsets.UTF_8))));
        });

        assertEquals("<p><b>", response.stream.bytes.toString(StandardCharsets.UTF_8));
        // The message holds the decoded text of the refused bytes.
        assertEquals("<i>", fixture.event(0, "msg"));
    }

    /**
     * A markup declaration that is neither a comment nor a DOCTYPE is known as such once its end is
     * in the output, so the output is not held back waiting for more.
     */
    @Test
    void unknownMarkupDeclarationAtTheEndOfTheOutputIsWritten() throws Exception {
        final ServletFixture fixture = new ServletFixture(XSS);
        final Response response = new Response();

        // "<!D>" closes at once, so the whole string is written even though it ends the output.
        fixture.serve(new Request("GET", "/hello"), response,
                (req, res) -> ((ServletOutputStream) ServletTrampoline.getOutputStream(res)).print("<p>Hi</p><!D>"));

        assertEquals("<p>Hi</p><!D>", response.stream.bytes.toString(StandardCharsets.UTF_8));
    }

    @Test
    void headerWithTaintedLineBreakIsNotSet() throws Exception {
        final ServletFixture fixture = new ServletFixture(
                "  http(\"CRLF\"):\n    uri(\"*\")\n    response-header-injection(headers)\n    protect(severity: High)\n  endhttp\n");
        final Response response = new Response();

        fixture.serve(new Request("GET", "/hello"), response, (req, res) -> {
            ServletTrampoline.setHeader(res, "X-Name", taint("a\r\nSet-Cookie: x=1"));
            // The same kind of line break from untainted data is set as written.
            ServletTrampoline.setHeader(res, "X-Own", "a\r\n b");
        });

        assertNull(response.headers.get("X-Name"));
        assertEquals(List.of("a\r\n b"), response.headers.get("X-Own"));
        // Only the tainted header was reported.
        assertEquals(1, fixture.events.size());
        assertEquals("response-header-value", fixture.event(0, "componentType"));
    }

    @Test
    void cookieWithTaintedLineBreakIsNotAdded() throws Exception {
        final ServletFixture fixture = new ServletFixture(
                "  http(\"CRLF\"):\n    uri(\"*\")\n    response-header-injection(cookies)\n    protect(severity: High)\n  endhttp\n");
        final Response response = new Response();

        fixture.serve(new Request("GET", "/hello"), response, (req, res) -> {
            // Only the cookie whose tainted value holds a line break is dropped.
            ServletTrampoline.addCookie(res, new Cookie("bad", taint("a\r\nb")));
            ServletTrampoline.addCookie(res, new Cookie("good", taint("ab")));
        });

        assertEquals(1, response.cookies.size());
        assertEquals("good", response.cookies.get(0).getName());
        assertEquals("http-cookie-value", fixture.event(0, "componentType"));
    }

    @Test
    void redirectToATaintedForeignHostIsRefusedUnlessARuleForItsHostAllowsIt() throws Exception {
        // The Partner rule allows redirects to its host with log: false, so those redirects add no
        // event.
        final ServletFixture fixture = new ServletFixture(
                "  http(\"Redirect\"):\n    open-redirect()\n    input(http)\n    protect(severity: High)\n  endhttp\n"
                + "  http(\"Partner\"):\n    open-redirect(hosts: [\"partner.example\"])\n    input(http)\n    allow(log: false)\n  endhttp\n");
        final Response foreign = new Response();
        final Response local = new Response();
        final Response partner = new Response();

        final ServletFixture.App app = (req, res) -> ServletTrampoline.sendRedirect(res, ServletTrampoline.getParameter(req, "to"));
        fixture.serve(new Request("GET", "/go").parameter("to", "http://evil.example/"), foreign, app);
        // A redirect to this request's own host is let through even though the target is tainted.
        fixture.serve(new Request("GET", "/go").parameter("to", "http://shop.example/cart"), local, app);
        fixture.serve(new Request("GET", "/go").parameter("to", "http://partner.example/offer"), partner, app);

        // The foreign redirect becomes a 403 and no Location is sent.
        assertEquals(403, foreign.status);
        assertNull(foreign.redirect);
        assertEquals("http://shop.example/cart", local.redirect);
        assertEquals("http://partner.example/offer", partner.redirect);
        assertEquals(1, fixture.events.size());
        assertEquals("http://evil.example/", fixture.event(0, "redirectLocation"));
    }

    /**
     * Containers call the servlet through the Servlet interface in both namespaces, and
     * applications add cookies through the response interface.
     */
    @Test
    void servletEntryAndCookieCallsAreHooked() {
        // The registry is built for the host OS and JRE and loaded with every hook
        // ServletTrampoline declares.
        final HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        registry.addTrampolineHooks(ServletTrampoline.class);
        final InvokeHookConsumerFactory factory = new InvokeHookConsumerFactory(registry);

        assertTrue(factory.shouldProcess(callOf("javax/servlet/http/HttpServletResponse", "addCookie", "(Ljavax/servlet/http/Cookie;)V")));
        assertTrue(factory.shouldProcess(callOf("jakarta/servlet/Servlet", "service",
                "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V")));
        // The Servlet interface's destroy method is not hooked.
        assertFalse(factory.shouldProcess(callOf("jakarta/servlet/Servlet", "destroy", "()V")));
    }

    /**
     * Builds a one-class file t/Caller whose static method makes a single INVOKEINTERFACE call.
     * COMPUTE_MAXS computes the stack sizes, so visitMaxs(0, 0) only closes the method.
     */
    private static ClassFileInfo callOf(String owner, String name, String desc) {
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "t/Caller", null, "java/lang/Object", null);
        final MethodVisitor method = writer.visitMethod(Opcodes.ACC_STATIC, "call", "()V", null, null);
        method.visitCode();
        method.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, desc, true);
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        return new ClassFileInfo(writer.toByteArray());
    }
}
