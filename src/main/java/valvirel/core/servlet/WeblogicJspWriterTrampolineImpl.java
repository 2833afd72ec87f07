/*
 * Each hook takes the tag attached to the intercepted writer and looks for a JspWriterProxy in its
 * reference field. If one is there, the call and its arguments go unchanged to the same-named
 * method of that proxy. The hook then answers with a ReturnAction: RETURN_VOID for void methods,
 * the shared RETURN_TRUE or RETURN_FALSE for booleans, and a new ReturnAction wrapping the proxy's
 * result otherwise. If none is there, every hook returns Action.NOP and leaves the writer
 * untouched. The class has no fields, so all per-writer state lives in the tag and its proxy.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicJspWriterTrampoline;

/**
 * Forwards the calls on the WebLogic JSP writers that the servlet response traps made stand in for
 * a verified writer to that writer's verifier, which writes to the real writer what it allows;
 * the hooked method itself then returns at once.
 */
public final class WeblogicJspWriterTrampolineImpl extends WeblogicJspWriterTrampoline {

    /**
     * The verifier the servlet response traps stored in the tag, or null for an instance that is
     * not one of theirs.
     */
    private static JspWriterProxy getProxy(final Object tag) {
        // The tag parameter is typed Object but must be a Tag: any other object fails this cast
        // with a ClassCastException, and a null tag fails the field read with a
        // NullPointerException.
        final Object reference = ((Tag) tag).reference;
        // Any other reference, null included, gives null here, and every hook below turns that
        // into Action.NOP.
        return reference instanceof JspWriterProxy ? (JspWriterProxy) reference : null;
    }

    @Override
    protected Object newLineImpl(final Object tag) throws IOException {
        // The lookup comes first in every hook, so no proxy method runs for a writer whose tag
        // holds no verifier.
        final JspWriterProxy proxy = getProxy(tag);
        // NOP rather than a ReturnAction, so nothing is answered in the writer's place.
        if (proxy == null) return Action.NOP;
        // An IOException from the verifier leaves this hook before any ReturnAction is built, so
        // it propagates out of the hook.
        proxy.newLine();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final boolean value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // The primitive keeps its static type, so Java picks the verifier's boolean overload at
        // compile time. The char, int, long, float and double hooks below rely on the same rule.
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final char value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final int value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final long value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final float value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final double value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * A char[] argument selects the array overload of print, not print(Object). A null array is
     * passed through unchanged.
     */
    @Override
    protected Object printImpl(final Object tag, final char[] value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printImpl(final Object tag, final String value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The value is forwarded without calling toString here, so the verifier handles its conversion
     * and any null.
     */
    @Override
    protected Object printImpl(final Object tag, final Object value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.print(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The println hooks mirror the print hooks overload for overload. This one has no argument to
     * forward.
     */
    @Override
    protected Object printlnImpl(final Object tag) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final boolean value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final char value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final int value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final long value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final float value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final double value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final char[] value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final String value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object printlnImpl(final Object tag, final Object value) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.println(value);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * clear and clearBuffer each go to their own verifier method, so whatever distinguishes them
     * is decided there, not in this hook.
     */
    @Override
    protected Object clearImpl(final Object tag) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.clear();
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object clearBufferImpl(final Object tag) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.clearBuffer();
        return ReturnAction.RETURN_VOID;
    }

    /**
     * With a verifier present, the hooked flush returns at once, so flushing the real writer is
     * left to the verifier.
     */
    @Override
    protected Object flushImpl(final Object tag) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.flush();
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The same holds for close: the hooked writer's own close body is not asked to run while a
     * verifier is attached.
     */
    @Override
    protected Object closeImpl(final Object tag) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.close();
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The int from the verifier is wrapped in a new ReturnAction, so the hooked getRemaining
     * reports the verifier's figure instead of the writer's own buffer state.
     */
    @Override
    protected Object getRemainingImpl(final Object tag) {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        return new ReturnAction(proxy.getRemaining());
    }

    /**
     * Like getRemaining, the buffer size comes from the verifier, not from the intercepted writer.
     */
    @Override
    protected Object getBufferSizeImpl(final Object tag) {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        return new ReturnAction(proxy.getBufferSize());
    }

    @Override
    protected Object isAutoFlushImpl(final Object tag) {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // Booleans map to the two shared constants, so no ReturnAction is allocated per call.
        return proxy.isAutoFlush() ? ReturnAction.RETURN_TRUE : ReturnAction.RETURN_FALSE;
    }

    @Override
    protected Object writeImpl(final Object tag, final int c) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(c);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object writeImpl(final Object tag, final char[] cbuf) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(cbuf);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * off and len reach the verifier unchanged, so any range error is raised by its write.
     */
    @Override
    protected Object writeImpl(final Object tag, final char[] cbuf, final int off, final int len) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(cbuf, off, len);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object writeImpl(final Object tag, final String str) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(str);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The String variant likewise passes its offset and length straight through.
     */
    @Override
    protected Object writeImpl(final Object tag, final String str, final int off, final int len) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(str, off, len);
        return ReturnAction.RETURN_VOID;
    }

    @Override
    protected Object appendImpl(final Object tag, final CharSequence csq) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // append returns a value, so the hook answers with the verifier's own append result
        // wrapped in a new ReturnAction, not with RETURN_VOID.
        return new ReturnAction(proxy.append(csq));
    }

    /**
     * start and end follow the CharSequence append contract, with end exclusive, and are forwarded
     * unchanged.
     */
    @Override
    protected Object appendImpl(final Object tag, final CharSequence csq, final int start, final int end) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        return new ReturnAction(proxy.append(csq, start, end));
    }

    @Override
    protected Object appendImpl(final Object tag, final char c) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        // The single-char append also returns the verifier's result rather than the intercepted
        // writer.
        return new ReturnAction(proxy.append(c));
    }

    /**
     * This write overload takes a byte array and a String together, and both go unchanged to the
     * verifier's matching write.
     */
    @Override
    protected Object writeImpl(final Object tag, final byte[] bytes, final String str) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(bytes, str);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * The ByteBuffer is handed over as is, so its position afterwards is whatever the verifier
     * leaves it at.
     */
    @Override
    protected Object writeImpl(final Object tag, final ByteBuffer buffer, final String str) throws IOException {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.write(buffer, str);
        return ReturnAction.RETURN_VOID;
    }

    /**
     * Unlike the output hooks, this one declares no IOException. The encoding and the ignore flag
     * both go to the verifier.
     */
    @Override
    protected Object setInitCharacterEncodingImpl(final Object tag, final String encoding, final boolean ignore) {
        final JspWriterProxy proxy = getProxy(tag);
        if (proxy == null) return Action.NOP;
        proxy.setInitCharacterEncoding(encoding, ignore);
        return ReturnAction.RETURN_VOID;
    }
}
