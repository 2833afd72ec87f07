/*
 * Copies taint from a constructor argument onto the String, StringBuilder or StringBuffer just
 * built from it. Each static init overload first asks TaintTrampoline about the source and returns
 * at once when it cannot be tainted, so the abstract initImpl of the singleton runs only for
 * sources that may carry taint. A subclass must be constructed before rewritten code reaches any
 * init, since every init calls through impl.
 */
package valvirel.core.trampolines;

import java.nio.charset.Charset;

/**
 * Rewritten code calls init right after a String, StringBuilder or StringBuffer constructor, with
 * the new object followed by the constructor's arguments. The singleton subclass is asked to copy
 * the taint of the source over only when the source may carry taint.
 */
public abstract class StringConstructorTrampoline extends BootstrapTrampoline {

	/**
	 * Internal name of this class, as rewritten code calls it.
	 */
	public static final String SLASH_NAME = StringConstructorTrampoline.class.getName().replace('.', '/');

	/**
	 * Set by the first subclass instance and read by every init overload; it is never reset.
	 */
	private static StringConstructorTrampoline impl;

	protected StringConstructorTrampoline() {
		// Only the first instance registers, so building a second subclass instance later does not
		// move calls away from the first.
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * The initImpl overloads mirror the init overloads one to one, so a newly hooked constructor
	 * form needs both a new initImpl here and a matching init below.
	 */
	protected abstract void initImpl(String s, String x);

	protected abstract void initImpl(String s, StringBuilder x);

	protected abstract void initImpl(String s, StringBuffer x);

	protected abstract void initImpl(String s, char[] x);

	protected abstract void initImpl(String s, char[] x, int offset, int count);

	protected abstract void initImpl(String s, byte[] x);

	protected abstract void initImpl(String s, byte[] x, int hibyte);

	protected abstract void initImpl(String s, byte[] x, int offset, int length);

	protected abstract void initImpl(String s, byte[] x, int hibyte, int offset, int count);

	protected abstract void initImpl(String s, byte[] x, String charsetName);

	protected abstract void initImpl(String s, byte[] x, Charset charset);

	protected abstract void initImpl(String s, byte[] x, int offset, int length, String charsetName);

	protected abstract void initImpl(String s, byte[] x, int offset, int length, Charset charset);

	protected abstract void initImpl(StringBuilder s, String x);

	protected abstract void initImpl(StringBuilder s, StringBuilder x);

	protected abstract void initImpl(StringBuilder s, StringBuffer x);

	protected abstract void initImpl(StringBuffer s, String x);

	protected abstract void initImpl(StringBuffer s, StringBuilder x);

	protected abstract void initImpl(StringBuffer s, StringBuffer x);

	// String from a string type

	public static void init(String s, String x) {
		// The negated isNotTainted check sends every source not proven clean on to initImpl, so
		// doubtful cases still get their taint copied.
		if (!TaintTrampoline.isNotTainted(x))
			impl.initImpl(s, x);
	}

	public static void init(String s, StringBuilder x) {
		if (!TaintTrampoline.isNotTainted(x))
			impl.initImpl(s, x);
	}

	public static void init(String s, StringBuffer x) {
		if (!TaintTrampoline.isNotTainted(x))
			impl.initImpl(s, x);
	}

	// String from an array; arrays only have the fast check

	public static void init(String s, char[] x) {
		// The whole array is checked, not just the offset..count slice, so taint anywhere in x
		// sends even a clean slice to initImpl.
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x);
	}

	public static void init(String s, char[] x, int offset, int count) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, offset, count);
	}

	public static void init(String s, byte[] x) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x);
	}

	public static void init(String s, byte[] x, int hibyte) {
		// hibyte, like the offset, length and charset arguments below, only rides along to
		// initImpl; x alone decides whether it is called.
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, hibyte);
	}

	public static void init(String s, byte[] x, int offset, int length) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, offset, length);
	}

	public static void init(String s, byte[] x, int hibyte, int offset, int count) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, hibyte, offset, count);
	}

	public static void init(String s, byte[] x, String charsetName) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, charsetName);
	}

	public static void init(String s, byte[] x, Charset charset) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, charset);
	}

	public static void init(String s, byte[] x, int offset, int length, String charsetName) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, offset, length, charsetName);
	}

	public static void init(String s, byte[] x, int offset, int length, Charset charset) {
		if (TaintTrampoline.isMaybeTainted(x))
			impl.initImpl(s, x, offset, length, charset);
	}

	// StringBuilder and StringBuffer

	public static void init(StringBuilder s, String x) {
		if (!TaintTrampoline.isNotTainted(x))
			impl.initImpl(s, x);
	}

	/**
	 * The CharSequence constructor: exact-class dispatch, valid because the three matched classes
	 * are final. Other sequences carry no taint the trampolines know of.
	 */
	public static void init(StringBuilder s, CharSequence x) {
		// A null x cannot arrive here, since the StringBuilder(CharSequence) constructor already
		// fails on null before init runs.
		final Class<?> c = x.getClass();
		// A String reuses init(StringBuilder, String), while the builder types do their check
		// inline; for example new StringBuilder(new StringBuffer("a")) takes the third branch and,
		// if the buffer may be tainted, calls initImpl(StringBuilder, StringBuffer).
		if (c == String.class)
			init(s, (String) x);
		else if (c == StringBuilder.class) {
			if (!TaintTrampoline.isNotTainted((StringBuilder) x))
				impl.initImpl(s, (StringBuilder) x);
		} else if (c == StringBuffer.class) {
			if (!TaintTrampoline.isNotTainted((StringBuffer) x))
				impl.initImpl(s, (StringBuffer) x);
		}
	}

	public static void init(StringBuffer s, String x) {
		if (!TaintTrampoline.isNotTainted(x))
			impl.initImpl(s, x);
	}

	/**
	 * Same dispatch as for StringBuilder.
	 */
	public static void init(StringBuffer s, CharSequence x) {
		// A CharBuffer or any other CharSequence matches no branch and returns without calling
		// initImpl.
		final Class<?> c = x.getClass();
		if (c == String.class)
			init(s, (String) x);
		else if (c == StringBuilder.class) {
			if (!TaintTrampoline.isNotTainted((StringBuilder) x))
				impl.initImpl(s, (StringBuilder) x);
		} else if (c == StringBuffer.class) {
			if (!TaintTrampoline.isNotTainted((StringBuffer) x))
				impl.initImpl(s, (StringBuffer) x);
		}
	}
}
