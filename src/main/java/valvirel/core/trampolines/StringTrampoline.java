package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.hook.InvokeHookFor;

/**
 * Static hooks stand in for String calls. Each one takes the plain String path when the taint
 * checks say no taint is involved, and otherwise hands the work to the singleton subclass, which
 * carries the taint of the source over to the result.
 */
public abstract class StringTrampoline extends BootstrapTrampoline {

	/**
	 * The singleton instance
	 */
	private static StringTrampoline impl;

	/**
	 * Registers the first created instance as the singleton
	 */
	protected StringTrampoline() {
		// Only the first instance constructed becomes the singleton; later instances are not
		// installed.
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Returns the singleton instance, which need not be this instance.
	 */
	protected final StringTrampoline getImpl() {
		return impl;
	}

	/************************************************************************************************************
	 * 
	 *                              INSTANCES METHODS
	 * 
	 ************************************************************************************************************/

	/**
	 * @see java.lang.String#subSequence(int, int)
	 */
	protected abstract CharSequence subSequenceImpl(String s, int beginIndex, int endIndex);

	/**
	 * @see java.lang.String#substring(int)
	 */
	protected abstract String substringImpl(String s, int beginIndex);

	/**
	 * @see java.lang.String#substring(int, int)
	 */
	protected abstract String substringImpl(String s, int beginIndex, int endIndex);

	/**
	 * @see java.lang.String#concat(String)
	 */
	protected abstract String concatImpl(String s, String str);

	/**
	 * @see java.lang.String#replace(CharSequence, CharSequence)
	 */
	protected abstract String replaceImpl(String s, CharSequence target, CharSequence replacement);

	/**
	 * @see java.lang.String#replace(char, char)
	 */
	protected abstract String replaceImpl(String s, char oldChar, char newChar);

	/**
	 * @see java.lang.String#split(String, int)
	 */
	protected abstract String[] splitImpl(String s, String regex, int limit);

	/**
	 * @see java.lang.String#split(String)
	 */
	protected abstract String[] splitImpl(String s, String regex);

	/**
	 * @see java.lang.String#trim()
	 */
	protected abstract String trimImpl(String s);

	/**
	 * @see java.lang.String#toLowerCase()
	 */
	protected abstract String toLowerCaseImpl(String s);

	/**
	 * @see java.lang.String#toUpperCase()
	 */
	protected abstract String toUpperCaseImpl(String s);

	/**
	 * @see java.lang.String#toLowerCase(Locale)
	 */
	protected abstract String toLowerCaseImpl(String s, Object locale);

	/**
	 * @see java.lang.String#toUpperCase(Locale)
	 */
	protected abstract String toUpperCaseImpl(String s, Object locale);

	/**
	 * @see java.lang.String#toCharArray()
	 */
	protected abstract char[] toCharArrayImpl(String s);

	/**
	 * @see java.lang.String#getBytes()
	 */
	protected abstract byte[] getBytesImpl(String s) throws UnsupportedEncodingException;

	/**
	 * @see java.lang.String#getBytes(String)
	 */
	protected abstract byte[] getBytesImpl(String s, String charsetName) throws UnsupportedEncodingException;

	/**
	 * @see java.lang.String#getBytes(Charset)
	 */
	protected abstract byte[] getBytesImpl(String s, Object charset);

	/**
	 * Only records the taint of the copied chars; the bytes are already in dst.
	 * 
	 * @see java.lang.String#getBytes(int, int, byte[], int)
	 */
	protected abstract void getBytesImpl(String s, int srcBegin, int srcEnd, byte[] dst, int dstBegin);

	/**
	 * Only records the taint of the copied chars; the chars are already in dst.
	 * 
	 * @see java.lang.String#getChars(int, int, char[], int)
	 */
	protected abstract void getCharsImpl(String s, int srcBegin, int srcEnd, char[] dst, int dstBegin);

	/**
	 * @see java.lang.String#valueOf(char[], int, int)
	 */
	protected abstract String valueOfImpl(char[] data, int offset, int count);

	/**
	 * Plain String.getBytes(Charset), without taint.
	 */
	protected abstract byte[] RI_getBytes(String s, Object charset);

	/**
	 * Plain String.getBytes(), without taint.
	 */
	protected byte[] RI_getBytes(String s) {
		// Gives subclasses the untracked result to build on, with the platform default charset.
		return s.getBytes();
	}

	/**
	 * Plain String.getBytes(String), without taint.
	 */
	protected byte[] RI_getBytes(String s, String charsetName) throws UnsupportedEncodingException {
		return s.getBytes(charsetName);
	}

	/************************************************************************************************************
	 * 
	 *                              HOOKS
	 * 
	 ************************************************************************************************************/

	/**
	 * StringBuilder and StringBuffer give their string form through their own trampolines, so it
	 * keeps their taint.
	 * 
	 * @see String#valueOf(Object)
	 */
	@InvokeHookFor(method="java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;")
	public static String valueOf(Object o) {
		// A null argument gives "null" as String.valueOf does, without reaching
		// TaintTrampoline.toString.
		return (o == null) ? "null" : TaintTrampoline.toString(o);
	}

	/**
	 * @see String#valueOf(char[], int, int)
	 */
	@InvokeHookFor(method="java/lang/String.valueOf([CII)Ljava/lang/String;",
			methods={"java/lang/String.copyValueOf([CII)Ljava/lang/String;"})
	public static String valueOf(char[] data, int offset, int count) {
		// offset and count reach valueOfImpl unchecked on the tainted path; the plain path leaves
		// them for String.valueOf to reject.
		if (TaintTrampoline.isMaybeTainted(data))
			return impl.valueOfImpl(data, offset, count);
		return String.valueOf(data, offset, count);
	}

	/**
	 * @see String#valueOf(char[])
	 */
	@InvokeHookFor(method="java/lang/String.valueOf([C)Ljava/lang/String;",
			methods={"java/lang/String.copyValueOf([C)Ljava/lang/String;"})
	public static String valueOf(char[] data) {
		// The whole array is used: for 5 chars this calls valueOfImpl(data, 0, 5).
		if (TaintTrampoline.isMaybeTainted(data))
			return impl.valueOfImpl(data, 0, data.length);
		return String.valueOf(data);
	}

	/**
	 * @see String#subSequence(int, int)
	 */
	@InvokeHookFor(method="java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(String s, int beginIndex, int endIndex) {
		// An untainted source makes exactly the platform call, so results and exceptions match
		// String.
		if (TaintTrampoline.isNotTainted(s))
			return s.subSequence(beginIndex, endIndex);
		return impl.subSequenceImpl(s, beginIndex, endIndex);
	}

	/**
	 * @see String#substring(int)
	 */
	@InvokeHookFor(method="java/lang/String.substring(I)Ljava/lang/String;")
	public static String substring(String s, int beginIndex) {
		if (TaintTrampoline.isNotTainted(s))
			return s.substring(beginIndex);
		return impl.substringImpl(s, beginIndex);
	}

	/**
	 * @see String#substring(int, int)
	 */
	@InvokeHookFor(method="java/lang/String.substring(II)Ljava/lang/String;")
	public static String substring(String s, int beginIndex, int endIndex) {
		if (TaintTrampoline.isNotTainted(s))
			return s.substring(beginIndex, endIndex);
		return impl.substringImpl(s, beginIndex, endIndex);
	}

	/**
	 * A null str takes the plain path, where String itself rejects it.
	 * 
	 * @see String#concat(String)
	 */
	@InvokeHookFor(method="java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
	public static String concat(String s, String str) {
		// Taint from either string sends the call to concatImpl; both must be untainted for the
		// plain path.
		if (str == null || TaintTrampoline.isNotTainted(s, str))
			return s.concat(str);
		return impl.concatImpl(s, str);
	}

	/**
	 * Taint can come from the string or from the replacement; the target only selects what is
	 * replaced.
	 * 
	 * @see String#replace(CharSequence, CharSequence)
	 */
	@InvokeHookFor(method="java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
	public static String replace(String s, CharSequence target, CharSequence replacement) {
		// A null replacement counts as untainted here, so String.replace raises the
		// NullPointerException itself.
		if (TaintTrampoline.isNotTainted(s) && isNotTainted(replacement))
			return s.replace(target, replacement);
		return impl.replaceImpl(s, target, replacement);
	}

	/**
	 * Only the three string types can carry taint into the replacement.
	 */
	private static boolean isNotTainted(CharSequence sequence) {
		// Null is reported untainted so that the caller takes the plain path and the platform's
		// own null handling applies.
		if (sequence == null)
			return true;
		// Exact-class matching: a CharSequence of any other class is reported untainted, and its
		// content is not tracked.
		final Class<?> c = sequence.getClass();
		if (c == String.class)
			return TaintTrampoline.isNotTainted((String) sequence);
		if (c == StringBuilder.class)
			return TaintTrampoline.isNotTainted((StringBuilder) sequence);
		if (c == StringBuffer.class)
			return TaintTrampoline.isNotTainted((StringBuffer) sequence);
		return true;
	}

	/**
	 * @see String#replace(char, char)
	 */
	@InvokeHookFor(method="java/lang/String.replace(CC)Ljava/lang/String;")
	public static String replace(String s, char oldChar, char newChar) {
		if (TaintTrampoline.isNotTainted(s))
			return s.replace(oldChar, newChar);
		return impl.replaceImpl(s, oldChar, newChar);
	}

	/**
	 * @see String#split(String, int)
	 */
	@InvokeHookFor(method="java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
	public static String[] split(String s, String regex, int limit) {
		// On the tainted path splitImpl builds the whole result array.
		if (TaintTrampoline.isNotTainted(s))
			return s.split(regex, limit);
		return impl.splitImpl(s, regex, limit);
	}

	/**
	 * @see String#split(String)
	 */
	@InvokeHookFor(method="java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
	public static String[] split(String s, String regex) {
		if (TaintTrampoline.isNotTainted(s))
			return s.split(regex);
		return impl.splitImpl(s, regex);
	}

	/**
	 * @see String#trim()
	 */
	@InvokeHookFor(method="java/lang/String.trim()Ljava/lang/String;")
	public static String trim(String s) {
		if (TaintTrampoline.isNotTainted(s))
			return s.trim();
		return impl.trimImpl(s);
	}

	/**
	 * @see String#toLowerCase()
	 */
	@InvokeHookFor(method="java/lang/String.toLowerCase()Ljava/lang/String;")
	public static String toLowerCase(String s) {
		if (TaintTrampoline.isNotTainted(s))
			return s.toLowerCase();
		return impl.toLowerCaseImpl(s);
	}

	/**
	 * @see String#toUpperCase()
	 */
	@InvokeHookFor(method="java/lang/String.toUpperCase()Ljava/lang/String;")
	public static String toUpperCase(String s) {
		if (TaintTrampoline.isNotTainted(s))
			return s.toUpperCase();
		return impl.toUpperCaseImpl(s);
	}

	/**
	 * @see String#toLowerCase(Locale)
	 */
	@InvokeHookFor(method="java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toLowerCase(String s, Locale locale) {
		// The hook keeps the Locale type, and the implementation receives it as Object.
		if (TaintTrampoline.isNotTainted(s))
			return s.toLowerCase(locale);
		return impl.toLowerCaseImpl(s, locale);
	}

	/**
	 * @see String#toUpperCase(Locale)
	 */
	@InvokeHookFor(method="java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toUpperCase(String s, Locale locale) {
		if (TaintTrampoline.isNotTainted(s))
			return s.toUpperCase(locale);
		return impl.toUpperCaseImpl(s, locale);
	}

	/**
	 * @see String#toCharArray()
	 */
	@InvokeHookFor(method="java/lang/String.toCharArray()[C")
	public static char[] toCharArray(String s) {
		if (TaintTrampoline.isNotTainted(s))
			return s.toCharArray();
		// On the tainted path toCharArrayImpl returns the array.
		return impl.toCharArrayImpl(s);
	}

	/**
	 * The declared exception only passes on what the implementation declares; the platform
	 * charset always exists.
	 * 
	 * @see String#getBytes()
	 */
	@InvokeHookFor(method="java/lang/String.getBytes()[B")
	public static byte[] getBytes(String s) throws UnsupportedEncodingException {
		if (TaintTrampoline.isNotTainted(s))
			return s.getBytes();
		return impl.getBytesImpl(s);
	}

	/**
	 * @see String#getBytes(String)
	 */
	@InvokeHookFor(method="java/lang/String.getBytes(Ljava/lang/String;)[B")
	public static byte[] getBytes(String s, String charsetName) throws UnsupportedEncodingException {
		// An unknown charset name throws UnsupportedEncodingException from whichever path runs.
		if (TaintTrampoline.isNotTainted(s))
			return s.getBytes(charsetName);
		return impl.getBytesImpl(s, charsetName);
	}

	/**
	 * Both paths go through the implementation, the plain one through its reference method.
	 * 
	 * @see String#getBytes(Charset)
	 */
	@InvokeHookFor(method="java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B")
	public static byte[] getBytes(String s, Charset charset) {
		// Unlike the other hooks, even an untainted string needs an installed implementation here,
		// or this throws NullPointerException.
		if (TaintTrampoline.isNotTainted(s))
			return impl.RI_getBytes(s, charset);
		return impl.getBytesImpl(s, charset);
	}

	/**
	 * The copy always happens first, so bounds errors are thrown before any taint work.
	 * 
	 * @see String#getBytes(int, int, byte[], int)
	 */
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method="java/lang/String.getBytes(II[BI)V")
	public static void getBytes(String s, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
		s.getBytes(srcBegin, srcEnd, dst, dstBegin);
		if (!TaintTrampoline.isNotTainted(s))
			impl.getBytesImpl(s, srcBegin, srcEnd, dst, dstBegin);
	}

	/**
	 * @see String#getChars(int, int, char[], int)
	 */
	@InvokeHookFor(method="java/lang/String.getChars(II[CI)V")
	public static void getChars(String s, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		// As with getBytes, the copy runs first, so bounds errors come before any taint work and
		// getCharsImpl sees dst already filled.
		s.getChars(srcBegin, srcEnd, dst, dstBegin);
		if (!TaintTrampoline.isNotTainted(s))
			impl.getCharsImpl(s, srcBegin, srcEnd, dst, dstBegin);
	}
}
