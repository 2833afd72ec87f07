/*
 * Routes enter hooks on WebLogic's JSP writer to a singleton implementation. Each static hook gets
 * the tag and the writer followed by the hooked method's arguments. It drops the writer and passes
 * the tag and arguments to the matching abstract method, whose result goes back to the injected
 * code as the action to take. A subclass must be constructed before any hook fires, because every
 * hook calls through impl.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.hook.EnterHookFor;

/**
 * Enter hooks for the methods of the WebLogic JSP writer, including those of the WebLogic byte
 * writer it implements. The servlet response traps hand out instances of that class that were
 * allocated without a constructor, with the verifier in their tag; the implementation forwards
 * the calls on those instances to the verifier and returns its return action, and returns no
 * action for the real writers.
 */
public abstract class WeblogicJspWriterTrampoline extends BootstrapTrampoline {

	/**
	 * Set by the first subclass instance and dereferenced by every hook below; it is never
	 * replaced.
	 */
	private static WeblogicJspWriterTrampoline impl;

	protected WeblogicJspWriterTrampoline() {
		// Only the first instance registers; any later instance is built but receives no hook
		// calls.
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Each returns the return action for a writer whose tag holds a verifier, otherwise no action.
	 */
	protected abstract Object newLineImpl(Object tag) throws IOException;

	/**
	 * The print overloads take the value in the hooked method's own parameter type, so the hook
	 * passes it without boxing or conversion.
	 */
	protected abstract Object printImpl(Object tag, boolean value) throws IOException;

	protected abstract Object printImpl(Object tag, char value) throws IOException;

	protected abstract Object printImpl(Object tag, int value) throws IOException;

	protected abstract Object printImpl(Object tag, long value) throws IOException;

	protected abstract Object printImpl(Object tag, float value) throws IOException;

	protected abstract Object printImpl(Object tag, double value) throws IOException;

	/**
	 * A char[] value reaches this overload rather than the Object one, because the hook's
	 * parameter is declared char[].
	 */
	protected abstract Object printImpl(Object tag, char[] value) throws IOException;

	protected abstract Object printImpl(Object tag, String value) throws IOException;

	protected abstract Object printImpl(Object tag, Object value) throws IOException;

	/**
	 * println with no argument needs no value, so only the tag is passed.
	 */
	protected abstract Object printlnImpl(Object tag) throws IOException;

	protected abstract Object printlnImpl(Object tag, boolean value) throws IOException;

	protected abstract Object printlnImpl(Object tag, char value) throws IOException;

	protected abstract Object printlnImpl(Object tag, int value) throws IOException;

	protected abstract Object printlnImpl(Object tag, long value) throws IOException;

	protected abstract Object printlnImpl(Object tag, float value) throws IOException;

	protected abstract Object printlnImpl(Object tag, double value) throws IOException;

	protected abstract Object printlnImpl(Object tag, char[] value) throws IOException;

	protected abstract Object printlnImpl(Object tag, String value) throws IOException;

	protected abstract Object printlnImpl(Object tag, Object value) throws IOException;

	protected abstract Object clearImpl(Object tag) throws IOException;

	protected abstract Object clearBufferImpl(Object tag) throws IOException;

	protected abstract Object flushImpl(Object tag) throws IOException;

	protected abstract Object closeImpl(Object tag) throws IOException;

	/**
	 * These three getters declare no IOException, matching hooks that declare none, so an
	 * implementation cannot throw a checked exception from them.
	 */
	protected abstract Object getRemainingImpl(Object tag);

	protected abstract Object getBufferSizeImpl(Object tag);

	protected abstract Object isAutoFlushImpl(Object tag);

	/**
	 * c arrives as the int given to write(int); it is not narrowed to a char here.
	 */
	protected abstract Object writeImpl(Object tag, int c) throws IOException;

	protected abstract Object writeImpl(Object tag, char[] cbuf) throws IOException;

	/**
	 * off and len are passed on unchecked; bounds are left to the implementation.
	 */
	protected abstract Object writeImpl(Object tag, char[] cbuf, int off, int len) throws IOException;

	protected abstract Object writeImpl(Object tag, String str) throws IOException;

	protected abstract Object writeImpl(Object tag, String str, int off, int len) throws IOException;

	protected abstract Object appendImpl(Object tag, CharSequence csq) throws IOException;

	/**
	 * start and end are forwarded as given, with no check against the length of csq.
	 */
	protected abstract Object appendImpl(Object tag, CharSequence csq, int start, int end) throws IOException;

	protected abstract Object appendImpl(Object tag, char c) throws IOException;

	/**
	 * The trailing String is forwarded unchanged next to the bytes or buffer; nothing here reads
	 * either.
	 */
	protected abstract Object writeImpl(Object tag, byte[] bytes, String str) throws IOException;

	protected abstract Object writeImpl(Object tag, ByteBuffer buffer, String str) throws IOException;

	/**
	 * Declares no IOException, matching the hook for setInitCharacterEncoding.
	 */
	protected abstract Object setInitCharacterEncodingImpl(Object tag, String encoding, boolean ignore);

	/**
	 * Each hook receives the tag and the writer followed by the arguments of the hooked method, and
	 * returns the action to take. Overrides are added for the methods the writer class inherits,
	 * except for the byte writer methods, which it declares when it has them.
	 */
	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.newLine()V", override = true)
	public static Object newLine(final Object tag, final Object writer) throws IOException {
		// The writer parameter is dropped: every hook in this class passes only the tag and the
		// hooked method's arguments on to the implementation.
		return impl.newLineImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Z)V", override = true)
	public static Object print(final Object tag, final Object writer, final boolean value) throws IOException {
		// Each print hook picks its printImpl overload from the static type of value, so the
		// primitive hooks never reach printImpl(Object, Object).
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(C)V", override = true)
	public static Object print(final Object tag, final Object writer, final char value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(I)V", override = true)
	public static Object print(final Object tag, final Object writer, final int value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(J)V", override = true)
	public static Object print(final Object tag, final Object writer, final long value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(F)V", override = true)
	public static Object print(final Object tag, final Object writer, final float value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(D)V", override = true)
	public static Object print(final Object tag, final Object writer, final double value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print([C)V", override = true)
	public static Object print(final Object tag, final Object writer, final char[] value) throws IOException {
		// A null char[] is forwarded as null; no check happens before the implementation.
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/String;)V", override = true)
	public static Object print(final Object tag, final Object writer, final String value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/Object;)V", override = true)
	public static Object print(final Object tag, final Object writer, final Object value) throws IOException {
		// The Object value is passed as is; turning it into text is left to the implementation.
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println()V", override = true)
	public static Object println(final Object tag, final Object writer) throws IOException {
		// println with no argument forwards only the tag.
		return impl.printlnImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Z)V", override = true)
	public static Object println(final Object tag, final Object writer, final boolean value) throws IOException {
		// The println hooks mirror the print hooks one for one and differ only in calling
		// printlnImpl.
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(C)V", override = true)
	public static Object println(final Object tag, final Object writer, final char value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(I)V", override = true)
	public static Object println(final Object tag, final Object writer, final int value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(J)V", override = true)
	public static Object println(final Object tag, final Object writer, final long value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(F)V", override = true)
	public static Object println(final Object tag, final Object writer, final float value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(D)V", override = true)
	public static Object println(final Object tag, final Object writer, final double value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println([C)V", override = true)
	public static Object println(final Object tag, final Object writer, final char[] value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/String;)V", override = true)
	public static Object println(final Object tag, final Object writer, final String value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/Object;)V", override = true)
	public static Object println(final Object tag, final Object writer, final Object value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clear()V", override = true)
	public static Object clear(final Object tag, final Object writer) throws IOException {
		// clear and clearBuffer go to separate implementation methods, so each can answer on its
		// own terms.
		return impl.clearImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clearBuffer()V", override = true)
	public static Object clearBuffer(final Object tag, final Object writer) throws IOException {
		return impl.clearBufferImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.flush()V", override = true)
	public static Object flush(final Object tag, final Object writer) throws IOException {
		return impl.flushImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.close()V", override = true)
	public static Object close(final Object tag, final Object writer) throws IOException {
		// close is forwarded like any other call; nothing here marks the writer as closed.
		return impl.closeImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getRemaining()I", override = true)
	public static Object getRemaining(final Object tag, final Object writer) {
		// The hooked method returns int, yet this hook returns Object like every other, since the
		// result is the action for the injected code, not the getter's value.
		return impl.getRemainingImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getBufferSize()I", override = true)
	public static Object getBufferSize(final Object tag, final Object writer) {
		return impl.getBufferSizeImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.isAutoFlush()Z", override = true)
	public static Object isAutoFlush(final Object tag, final Object writer) {
		// isAutoFlush likewise returns an action object in place of the boolean.
		return impl.isAutoFlushImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(I)V", override = true)
	public static Object write(final Object tag, final Object writer, final int c) throws IOException {
		// write(int) goes to writeImpl(Object, int), not to appendImpl(Object, char), because c
		// keeps its int type.
		return impl.writeImpl(tag, c);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([C)V", override = true)
	public static Object write(final Object tag, final Object writer, final char[] cbuf) throws IOException {
		return impl.writeImpl(tag, cbuf);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([CII)V", override = true)
	public static Object write(final Object tag, final Object writer, final char[] cbuf, final int off, final int len) throws IOException {
		// Forwards cbuf, off and len in their original order.
		return impl.writeImpl(tag, cbuf, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;)V", override = true)
	public static Object write(final Object tag, final Object writer, final String str) throws IOException {
		return impl.writeImpl(tag, str);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;II)V", override = true)
	public static Object write(final Object tag, final Object writer, final String str, final int off, final int len) throws IOException {
		// The String write with a range keeps off and len unchanged for the implementation.
		return impl.writeImpl(tag, str, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(Ljava/lang/CharSequence;)Ljava/io/Writer;", override = true)
	public static Object append(final Object tag, final Object writer, final CharSequence csq) throws IOException {
		// The hooked append returns a Writer; this hook still returns only the action object.
		return impl.appendImpl(tag, csq);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(Ljava/lang/CharSequence;II)Ljava/io/Writer;", override = true)
	public static Object append(final Object tag, final Object writer, final CharSequence csq, final int start, final int end) throws IOException {
		// start and end are CharSequence indexes, forwarded without a check against csq.
		return impl.appendImpl(tag, csq, start, end);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(C)Ljava/io/Writer;", override = true)
	public static Object append(final Object tag, final Object writer, final char c) throws IOException {
		// A char append goes to its own appendImpl overload, separate from writeImpl(Object, int).
		return impl.appendImpl(tag, c);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([BLjava/lang/String;)V")
	public static Object write(final Object tag, final Object writer, final byte[] bytes, final String str) throws IOException {
		// override is not set here or on the next two hooks, unlike every hook above, so these
		// apply only where JspWriterImpl itself declares the method.
		return impl.writeImpl(tag, bytes, str);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V")
	public static Object write(final Object tag, final Object writer, final ByteBuffer buffer, final String str) throws IOException {
		// The ByteBuffer is passed on as is; this hook neither reads it nor moves its position.
		return impl.writeImpl(tag, buffer, str);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.setInitCharacterEncoding(Ljava/lang/String;Z)V")
	public static Object setInitCharacterEncoding(final Object tag, final Object writer, final String encoding, final boolean ignore) {
		// encoding and ignore are forwarded in order; the hooked method returns void, so only the
		// returned action matters to the injected code.
		return impl.setInitCharacterEncodingImpl(tag, encoding, ignore);
	}
}
