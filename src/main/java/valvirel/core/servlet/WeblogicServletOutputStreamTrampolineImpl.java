/*
 * Each hook reads the tag's reference and forwards the call with its arguments to the same method
 * on that object, but only when it holds a ServletOutputStreamProxy. Void methods answer with
 * RETURN_VOID, and isReady answers with RETURN_TRUE or RETURN_FALSE. Without a proxy, every hook
 * returns Action.NOP. The print, println, write, flush and close hooks all share one shape, while
 * isReady and setWriteListener declare no IOException. The class holds no fields, so all
 * per-stream state lives in the tag and its proxy.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicServletOutputStreamTrampoline;

/**
 * Forwards the calls on the WebLogic servlet output streams that the servlet response traps made
 * stand in for a verified stream to that stream's verifier, which writes to the real stream what
 * it allows; the hooked method itself then returns at once.
 */
public final class WeblogicServletOutputStreamTrampolineImpl extends WeblogicServletOutputStreamTrampoline {

    /**
     * The verifier the servlet response traps stored in the tag, or null for an instance that is
     * not one of theirs.
     */
    private static ServletOutputStreamProxy getProxy(final Object tag) {
        // The cast requires a Tag: any other object throws a ClassCastException here, and a null
        // tag throws a NullPointerException on the field read.
        final Object reference = ((Tag) tag).reference;
        // A reference of another kind, such as a JspWriterProxy, also gives null, so a verifier
        // meant for a different output type is never called from here.
        return reference instanceof ServletOutputStreamProxy ? (ServletOutputStreamProxy) reference : null;
    }

    /**
     * Each primitive keeps its static type, so the verifier's matching print overload is chosen at
     * compile time. The char, double, float, int and long hooks work the same way.
     */
    @Override
    protected Object printImpl(final Object tag, final boolean value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final char value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final double value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final float value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final int value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final long value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * A String value goes straight to the verifier's print(String), null included.
     */
    @Override
    protected Object printImpl(final Object tag, final String value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The println hooks follow the print hooks type for type, plus this no-argument form.
     */
    @Override
    protected Object printlnImpl(final Object tag) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final boolean value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final char value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final double value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final float value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final int value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final long value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final String value) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object writeImpl(final Object tag, final int b) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // The int is forwarded whole, and the verifier's write(int) decides which of its bits are
        // written.
        proxy.write(b);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object writeImpl(final Object tag, final byte[] b) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(b);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * off and len reach the verifier unchanged, so a bad range surfaces from its write and
     * propagates out of this hook.
     */
    @Override
    protected Object writeImpl(final Object tag, final byte[] b, final int off, final int len) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(b, off, len);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object flushImpl(final Object tag) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // With a verifier attached, the hooked flush returns at once, and flushing the real stream
        // is up to the verifier.
        proxy.flush();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object closeImpl(final Object tag) throws IOException {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // The same applies to close: the intercepted stream's own close body does not run in place
        // of the verifier's.
        proxy.close();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object isReadyImpl(final Object tag) {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // isReady declares no checked exception, and its boolean maps to the two shared constants
        // instead of a new ReturnAction.
        return proxy.isReady() ? ReturnAction.RETURN_TRUE : ReturnAction.RETURN_FALSE;
    }

    @Override
    protected Object setWriteListenerImpl(final Object tag, final Object writeListener) {
        final ServletOutputStreamProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // The listener is typed Object, so this hook names no servlet API class. The verifier
        // receives the listener untouched.
        proxy.setWriteListener(writeListener);
        return ReturnAction.RETURN_VOID;
    }
}
