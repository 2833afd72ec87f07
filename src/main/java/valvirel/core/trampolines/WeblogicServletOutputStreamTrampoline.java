/*
 * Routes the enter hooks on WebLogic's servlet output stream to a single implementation instance.
 * Each public static hook receives the tag, the stream and the hooked method's arguments. It drops
 * the stream and calls the abstract method with the same name and argument types, passing the tag
 * and those arguments, then returns that result unchanged as the hook's action. The instance comes
 * from the static field set by the first subclass constructed, so one must be constructed before
 * any hooked call runs.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.EnterHookFor;

/**
 * Enter hooks for the methods of the WebLogic servlet output stream. The servlet response traps
 * hand out instances of that class that were allocated without a constructor, with the verifier
 * in their tag; the implementation forwards the calls on those instances to the verifier and
 * returns its return action, and returns no action for the real streams.
 */
public abstract class WeblogicServletOutputStreamTrampoline extends BootstrapTrampoline {

	/**
	 * Every hook reads this without a null check, so it has to be set before the first hooked call
	 * reaches this class.
	 */
	private static WeblogicServletOutputStreamTrampoline impl;

	/**
	 * Only the first instance is kept. Constructing another subclass later leaves the hooks
	 * calling the first, so a replacement implementation cannot be swapped in this way.
	 */
	protected WeblogicServletOutputStreamTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Each returns the return action for a stream whose tag holds a verifier, otherwise no action.
	 */
	protected abstract Object printImpl(Object tag, boolean value) throws IOException;

	protected abstract Object printImpl(Object tag, char value) throws IOException;

	protected abstract Object printImpl(Object tag, double value) throws IOException;

	protected abstract Object printImpl(Object tag, float value) throws IOException;

	protected abstract Object printImpl(Object tag, int value) throws IOException;

	protected abstract Object printImpl(Object tag, long value) throws IOException;

	protected abstract Object printImpl(Object tag, String value) throws IOException;

	protected abstract Object printlnImpl(Object tag) throws IOException;

	protected abstract Object printlnImpl(Object tag, boolean value) throws IOException;

	protected abstract Object printlnImpl(Object tag, char value) throws IOException;

	protected abstract Object printlnImpl(Object tag, double value) throws IOException;

	protected abstract Object printlnImpl(Object tag, float value) throws IOException;

	protected abstract Object printlnImpl(Object tag, int value) throws IOException;

	protected abstract Object printlnImpl(Object tag, long value) throws IOException;

	protected abstract Object printlnImpl(Object tag, String value) throws IOException;

	protected abstract Object writeImpl(Object tag, int b) throws IOException;

	protected abstract Object writeImpl(Object tag, byte[] b) throws IOException;

	/**
	 * The offset and length reach the implementation exactly as the caller gave them; no range
	 * check against the array is made here.
	 */
	protected abstract Object writeImpl(Object tag, byte[] b, int off, int len) throws IOException;

	protected abstract Object flushImpl(Object tag) throws IOException;

	protected abstract Object closeImpl(Object tag) throws IOException;

	/**
	 * These two declare no IOException, matching isReady and setWriteListener of the servlet API,
	 * which throw no checked exception, so their hooks need no throws clause either.
	 */
	protected abstract Object isReadyImpl(Object tag);

	protected abstract Object setWriteListenerImpl(Object tag, Object writeListener);

	/**
	 * Each hook receives the tag and the stream followed by the arguments of the hooked method, and
	 * returns the action to take. Overrides are added for the methods the stream class inherits.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Z)V", override = true)
	public static Object print(final Object tag, final Object stream, final boolean value) throws IOException {
		// The stream argument is not used. Telling a verifier-backed stream from a real one rests
		// on the tag alone, since the implementation receives nothing else about the stream.
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(C)V", override = true)
	public static Object print(final Object tag, final Object stream, final char value) throws IOException {
		// Overload resolution follows the parameter's static type, so each typed hook reaches the
		// implementation overload for the same type. For instance, if printImpl(Object, char) were
		// removed, a char would widen and land in printImpl(Object, int), where it would be
		// handled as an int.
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(D)V", override = true)
	public static Object print(final Object tag, final Object stream, final double value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(F)V", override = true)
	public static Object print(final Object tag, final Object stream, final float value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(I)V", override = true)
	public static Object print(final Object tag, final Object stream, final int value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(J)V", override = true)
	public static Object print(final Object tag, final Object stream, final long value) throws IOException {
		return impl.printImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Ljava/lang/String;)V", override = true)
	public static Object print(final Object tag, final Object stream, final String value) throws IOException {
		return impl.printImpl(tag, value);
	}

	/**
	 * The descriptor ()V is println with no argument, so it goes to the printlnImpl overload that
	 * takes only the tag.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println()V", override = true)
	public static Object println(final Object tag, final Object stream) throws IOException {
		return impl.printlnImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Z)V", override = true)
	public static Object println(final Object tag, final Object stream, final boolean value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(C)V", override = true)
	public static Object println(final Object tag, final Object stream, final char value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(D)V", override = true)
	public static Object println(final Object tag, final Object stream, final double value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(F)V", override = true)
	public static Object println(final Object tag, final Object stream, final float value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(I)V", override = true)
	public static Object println(final Object tag, final Object stream, final int value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(J)V", override = true)
	public static Object println(final Object tag, final Object stream, final long value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Ljava/lang/String;)V", override = true)
	public static Object println(final Object tag, final Object stream, final String value) throws IOException {
		return impl.printlnImpl(tag, value);
	}

	/**
	 * write(int) and print(int) both take an int, but they go to writeImpl and printImpl
	 * respectively, so the implementation can tell a raw byte write from printing a number.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write(I)V", override = true)
	public static Object write(final Object tag, final Object stream, final int b) throws IOException {
		return impl.writeImpl(tag, b);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([B)V", override = true)
	public static Object write(final Object tag, final Object stream, final byte[] b) throws IOException {
		return impl.writeImpl(tag, b);
	}

	/**
	 * The descriptor [BII is a byte array followed by two ints, the offset and the length.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([BII)V", override = true)
	public static Object write(final Object tag, final Object stream, final byte[] b, final int off, final int len) throws IOException {
		return impl.writeImpl(tag, b, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.flush()V", override = true)
	public static Object flush(final Object tag, final Object stream) throws IOException {
		return impl.flushImpl(tag);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.close()V", override = true)
	public static Object close(final Object tag, final Object stream) throws IOException {
		return impl.closeImpl(tag);
	}

	/**
	 * Unlike the hooks above, this one and the two setWriteListener hooks carry no override flag,
	 * so no overrides are added for inherited versions of these methods.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.isReady()Z")
	public static Object isReady(final Object tag, final Object stream) {
		return impl.isReadyImpl(tag);
	}

	/**
	 * Both servlet APIs; the stream class declares the one it implements.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.setWriteListener(Ljavax/servlet/WriteListener;)V")
	public static Object setWriteListener_javax(final Object tag, final Object stream, final Object writeListener) {
		// The listener is typed as Object here and in setWriteListenerImpl, so this class names
		// neither WriteListener type, and both hooks feed the same implementation method.
		return impl.setWriteListenerImpl(tag, writeListener);
	}

	/**
	 * Differs from the hook above only in the package of the listener type in the descriptor,
	 * javax against jakarta.
	 */
	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.setWriteListener(Ljakarta/servlet/WriteListener;)V")
	public static Object setWriteListener_jakarta(final Object tag, final Object stream, final Object writeListener) {
		return impl.setWriteListenerImpl(tag, writeListener);
	}
}
