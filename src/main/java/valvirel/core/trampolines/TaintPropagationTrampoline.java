/*
 * Routes calls made inside JDK and library methods to one shared delegate. The delegate covers
 * path normalization, array copies, regex replacement, URL and Base64 coding, and NIO path
 * conversion. Each static hook has an enter, invoke or exit annotation naming its target method,
 * and it forwards to an abstract method on `impl`. `impl` is the first subclass instance
 * constructed. Exit hooks get the target's arguments followed by its result, and most return
 * whatever the delegate returns. Enter and invoke hooks, and the last four exit hooks, dereference
 * `impl` without a null check, so a subclass must be constructed before those targets run.
 */
package valvirel.core.trampolines;

import java.net.URI;
import java.util.regex.Matcher;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * Hooks that propagate taint through JDK and library methods (path normalization, array copies,
 * regex replacement, URL and Base64 encoders/decoders) by delegating to the installed implementation.
 */
public abstract class TaintPropagationTrampoline extends BootstrapTrampoline {

	/**
	 * Shared by every static hook below. It stays null until a constructor runs, and later
	 * instances never replace it.
	 */
	private static TaintPropagationTrampoline impl;

	// The first instance created becomes the delegate for all static hooks
	protected TaintPropagationTrampoline(boolean shouldVerifyClassLoadingHierarchy) {
		// Passes the flag to BootstrapTrampoline before registering, so the base class is set up
		// before this instance can become the delegate.
		super(shouldVerifyClassLoadingHierarchy);
		// A second subclass instance leaves `impl` pointing at the first one, so the static hooks
		// in this class never reach it.
		if (impl == null) {
			impl = this;
		}

	}

	/**
	 * Registers the same way as the flag constructor but uses BootstrapTrampoline's no-argument
	 * constructor.
	 */
	protected TaintPropagationTrampoline() {
		if (impl == null) {
			impl = this;
		}

	}

	/**
	 * Shared by normalizeUnix and UnixPath_normalizeAndCheck, so one implementation serves both
	 * the java.io and the sun.nio.fs normalization hooks.
	 */
	protected abstract Object normalizeUnixPath(String pathname);

	protected abstract Object normalizeWinNTPath(String pathname);

	protected abstract Object resolveWinNTPath(String parent, String child);

	/**
	 * Only registered for the listed operating systems. The tag and file-system receiver are
	 * dropped, and only the pathname reaches the delegate.
	 */
	@EnterHookFor(method = "java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = {"AIX", "LINUX", "SOLARIS"})
	public static Object normalizeUnix(Object tag, Object fileSystem, String pathname){
		return impl.normalizeUnixPath(pathname);
	}

	@EnterHookFor(method = "java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = {"WINDOWS"})
	public static Object normalizeWinNT(Object tag, Object fileSystem, String pathname){
		return impl.normalizeWinNTPath(pathname);
	}

	/**
	 * Forwards both halves of the resolve call, so the delegate sees the parent and child strings
	 * separately rather than the joined path.
	 */
	@EnterHookFor(method = "java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", os = {"WINDOWS"})
	public static Object resolveWinNT(Object tag, Object fileSystem, String parent, String child){
		return impl.resolveWinNTPath(parent, child);
	}

	/**
	 * System.arraycopy.
	 */
	protected abstract void arraycopyImpl(Object src, int srcPos, Object dest, int destPos, int length);

	/**
	 * Byte and char overloads for Arrays.copyOf. The hooks return the delegate's array directly,
	 * so an implementation must produce the actual copy.
	 */
	protected abstract byte[] copyOfImpl(byte[] from, int length);

	protected abstract char[] copyOfImpl(char[] from, int length);

	protected abstract byte[] copyOfRangeImpl(byte[] from, int fromStart, int fromEnd);

	protected abstract char[] copyOfRangeImpl(char[] from, int fromStart, int fromEnd);

	/**
	 * Performs the real copy itself, so the copy happens whether or not the delegate is consulted.
	 */
	@InvokeHookFor(method = "java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V")
	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        // Copies first, so any exception from System.arraycopy propagates before delegate work,
        // and the delegate sees dest already filled.
        System.arraycopy(src, srcPos, dest, destPos, length);
        // src is non-null here, because System.arraycopy throws on a null source before this line
        // is reached.
        Class<?> aClass = src.getClass();
        // Cheapest checks run first. An int[] copy fails on the class test, and a byte[] copy with
        // object-header tracing off skips the isMaybeTainted call.
        if ((aClass == byte[].class || aClass == char[].class) && TaintTrampoline.IS_USING_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(src, dest)) {
			impl.arraycopyImpl(src, srcPos, dest, destPos, length);
		}
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOf([BI)[B")
	public static byte[] copyOf(byte[] from, int length) {
		return impl.copyOfImpl(from, length);
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOf([CI)[C")
	public static char[] copyOf(char[] from, int length) {
		return impl.copyOfImpl(from, length);
	}

	@InvokeHookFor(method = "java/util/Arrays.copyOfRange([BII)[B")
	public static byte[] copyOfRange(byte[] from, int fromStart, int fromEnd) {
		return impl.copyOfRangeImpl(from, fromStart, fromEnd);
	}

	/**
	 * Three-argument copyOf overload bound to Arrays.copyOfRange for char arrays. It forwards to
	 * copyOfRangeImpl like the byte version above.
	 */
	@InvokeHookFor(method = "java/util/Arrays.copyOfRange([CII)[C")
	public static char[] copyOf(char[] from, int fromStart, int fromEnd) {
		return impl.copyOfRangeImpl(from, fromStart, fromEnd);
	}

	protected abstract Object appendReplacementImpl(Matcher matcher, StringBuffer sb, String replacement);

	protected abstract Object appendReplacementImpl(Matcher matcher, StringBuilder sb, String replacement);

	/**
	 * The two appendReplacement hooks differ only in buffer type. Each passes the matcher, buffer
	 * and replacement through and returns the delegate's Object.
	 */
	@InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuffer;Ljava/lang/String;)Ljava/util/regex/Matcher;", appliesToSelf = true)
	public static Object Matcher_appendReplacement(Matcher matcher, StringBuffer sb, String replacement) {
		return impl.appendReplacementImpl(matcher, sb, replacement);
	}

	@InvokeHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;", appliesToSelf = true)
	public static Object Matcher_appendReplacement(Matcher matcher, StringBuilder sb, String replacement) {
		return impl.appendReplacementImpl(matcher, sb, replacement);
	}

	protected abstract Object quoteReplacementImplAction(String s);

	/**
	 * Only s is forwarded. The second slot is typed Class, like the ignored slot in the exit hooks
	 * for static targets.
	 */
	@EnterHookFor(method = "java/util/regex/Matcher.quoteReplacement(Ljava/lang/String;)Ljava/lang/String;")
	public static Object Matcher_quoteReplacement(Object tag, Class<?> matcher,String s) {
		return impl.quoteReplacementImplAction(s);
	}

	protected abstract String URLEncoder_encodeImpl(String plainText, String encoding, String encodedText);

	protected abstract String URLDecoder_decodeImpl(String encodedText, String encoding, String decodedText);

	protected abstract String ParseUtil_encodePathImpl(String plainText, boolean flag, String encodedText);

	protected abstract String ParseUtil_decodeImpl(String encodedText, String decodedText);

	protected abstract byte[] ApacheBase64_encodeBase64Impl(byte[] inputData, byte[] returnData);

	protected abstract byte[] ApacheBase64_decodeBase64Impl(byte[] inputData, byte[] returnData);

	protected abstract byte[] JavaBase64_encodeImpl(byte[] inputData, byte[] returnData);

	protected abstract String JavaBase64_encodeToStringImpl(byte[] inputData, String returnData);

	protected abstract byte[] JavaBase64_decodeImpl(byte[] inputData, byte[] returnData);

	protected abstract byte[] JavaBase64_decodeImpl(String inputData, byte[] returnData);

	protected abstract String JavaBASE64Encoder_encodeImpl(Object thisRef, byte[] inputData, String returnData);

	protected abstract String JavaBASE64Encoder_encodeBufferImpl(Object thisRef, byte[] inputData, String returnData);

	protected abstract byte[] JavaBASE64Decoder_decodeBufferImpl(Object thisRef, String inputData, byte[] returnData);

	protected abstract String DefaultEncoder_encodeForSQLImpl(String input, String returnData);

	/**
	 * Exit hook layout: tag, an ignored slot, the target's arguments, then its result last.
	 * Without a delegate, encode("a b", "UTF-8") keeps the original "a+b".
	 */
	@ExitHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String encode(Object tag, Class ignore, String plainText, String encoding, String encodedText) {
		if (impl != null) {
			return impl.URLEncoder_encodeImpl(plainText, encoding, encodedText);
		}
		return encodedText;
	}

	/**
	 * Mirrors encode. The decoded text from URLDecoder is the fallback when `impl` is null.
	 */
	@ExitHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String decode(Object tag, Class ignore, String encodedText, String encoding, String decodedText) {
		if (impl != null) {
			return impl.URLDecoder_decodeImpl(encodedText, encoding, decodedText);
		}
		return decodedText;
	}

	/**
	 * The boolean flag is passed through unchanged, so the delegate sees exactly the arguments the
	 * target received.
	 */
	@ExitHookFor(method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;")
	public static String ParseUtil_encodePath(Object tag, Class ignore, String plainText, boolean flag, String encodedText) {
		if (impl != null) {
			return impl.ParseUtil_encodePathImpl(plainText, flag, encodedText);
		}
		return encodedText;
	}

	@ExitHookFor(method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;")
	public static String ParseUtil_decode(Object tag, Class ignore, String encodedText, String decodedText) {
		if (impl != null) {
			return impl.ParseUtil_decodeImpl(encodedText, decodedText);
		}
		return decodedText;
	}

	/**
	 * The Apache Commons Base64 hooks pass the input bytes and returned bytes, and keep the
	 * returned array when no delegate is installed.
	 */
	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.encodeBase64([B)[B")
	public static byte[] ApacheBase64_encodeBase64(Object tag, Class ignore, byte[] inputData, byte[] returnData) {
		if (impl != null) {
			return impl.ApacheBase64_encodeBase64Impl(inputData, returnData);
		}
		return returnData;
	}

	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.decodeBase64([B)[B")
	public static byte[] ApacheBase64_decodeBase64(Object tag, Class ignore, byte[] inputData, byte[] returnData) {
		if (impl != null) {
			return impl.ApacheBase64_decodeBase64Impl(inputData, returnData);
		}
		return returnData;
	}

	/**
	 * Base64.Encoder is an instance target, so the second slot holds the receiver. It is not
	 * forwarded to the JavaBase64 delegates.
	 */
	@ExitHookFor(method = "java/util/Base64$Encoder.encode([B)[B")
	public static byte[] JavaBase64_encode(Object tag, Object thisRef, byte[] inputData, byte[] returnData) {
		if (impl != null) {
			return impl.JavaBase64_encodeImpl(inputData, returnData);
		}
		return returnData;
	}

	@ExitHookFor(method = "java/util/Base64$Encoder.encodeToString([B)Ljava/lang/String;")
	public static String JavaBase64_encodeToString(Object tag, Object thisRef, byte[] inputData, String returnData) {
		if (impl != null) {
			return impl.JavaBase64_encodeToStringImpl(inputData, returnData);
		}
		return returnData;
	}

	@ExitHookFor(method = "java/util/Base64$Decoder.decode([B)[B")
	public static byte[] JavaBase64_decode(Object tag, Object thisRef, byte[] inputData, byte[] returnData) {
		if (impl != null) {
			return impl.JavaBase64_decodeImpl(inputData, returnData);
		}
		return returnData;
	}

	/**
	 * Overload for decoding from a String, told apart from the byte[] decode by the input type.
	 */
	@ExitHookFor(method = "java/util/Base64$Decoder.decode(Ljava/lang/String;)[B")
	public static byte[] JavaBase64_decode(Object tag, Object thisRef, String inputData, byte[] returnData) {
		if (impl != null) {
			return impl.JavaBase64_decodeImpl(inputData, returnData);
		}
		return returnData;
	}

	/**
	 * Unlike the java.util.Base64 hooks, the sun.misc hooks forward thisRef to the delegate along
	 * with input and result.
	 */
	@ExitHookFor(method = "sun/misc/CharacterEncoder.encode([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encode(Object tag, Object thisRef, byte[] inputData, String returnData) {
		if (impl != null) {
			return impl.JavaBASE64Encoder_encodeImpl(thisRef, inputData, returnData);
		}
		return returnData;
	}

	@ExitHookFor(method = "sun/misc/CharacterEncoder.encodeBuffer([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encodeBuffer(Object tag, Object thisRef, byte[] inputData, String returnData) {
		if (impl != null) {
			return impl.JavaBASE64Encoder_encodeBufferImpl(thisRef, inputData, returnData);
		}
		return returnData;
	}

	@ExitHookFor(method = "sun/misc/CharacterDecoder.decodeBuffer(Ljava/lang/String;)[B")
	public static byte[] JavaBASE64Decoder_decodeBuffer(Object tag, Object thisRef, String inputData, byte[] returnData) {
		if (impl != null) {
			return impl.JavaBASE64Decoder_decodeBufferImpl(thisRef, inputData, returnData);
		}
		return returnData;
	}

	/**
	 * The codec argument is dropped, and only the input string and encoded result reach the
	 * delegate.
	 */
	@ExitHookFor(method = "org/owasp/esapi/reference/DefaultEncoder.encodeForSQL(Lorg/owasp/esapi/codecs/Codec;Ljava/lang/String;)Ljava/lang/String;")
	public static String DefaultEncoder_encodeForSQL(Object tag, Object thisRef,Object codec, String input, String returnData) {
		if (impl != null) {
			return impl.DefaultEncoder_encodeForSQLImpl(input, returnData);
		}
		return returnData;
	}

	/**
	 * Limited to the listed systems and to runtimes matching ANY_7_PLUS. It reuses
	 * normalizeUnixPath, so both normalization paths behave alike.
	 */
	@EnterHookFor(method = "sun/nio/fs/UnixPath.normalizeAndCheck(Ljava/lang/String;)Ljava/lang/String;", os = {"AIX", "LINUX", "SOLARIS"}, jre = "ANY_7_PLUS")
	public static Object UnixPath_normalizeAndCheck(Object tag, Object clazz, String input){
		return impl.normalizeUnixPath(input);
	}

	/**
	 * Returns void, so an implementation can only act on inputPath and result. It cannot swap the
	 * returned bytes.
	 */
	protected abstract void UnixPath_encode(String inputPath, byte[] result);


	@ExitHookFor(method = "sun/nio/fs/UnixPath.encode(Lsun/nio/fs/UnixFileSystem;Ljava/lang/String;)[B")
	public static byte[] UnixPath_encode(Object tag, Object clazz, Object unixFileSystem, String inputPath, byte[] result){
		// The original byte array is always returned, whatever the delegate does.
		impl.UnixPath_encode(inputPath, result);
		return result;
	}

	protected abstract String Util_toString(byte[] data, String result);

	@ExitHookFor(method = "sun/nio/fs/Util.toString([B)Ljava/lang/String;")
	public static String Util_toString(Object tag, Object clazz, byte[] data, String result){
		// Unlike UnixPath_encode, this returns the delegate's String, so the delegate decides the
		// final value.
		return impl.Util_toString(data, result);
	}

	protected abstract void UnixUriUtils_toUri(Object unixPath, URI result );

	@ExitHookFor(method = "sun/nio/fs/UnixUriUtils.toUri(Lsun/nio/fs/UnixPath;)Ljava/net/URI;")
	public static Object UnixUriUtils_toUri(Object tag, Object unixUriUtilsClazz,Object up, URI result){
		// The delegate receives the path and the built URI, and the hook always returns that same
		// URI.
		impl.UnixUriUtils_toUri(up, result);
		return result;
	}

	protected abstract void UnixUriUtils_fromUri(URI uri, Object unixPath);

	/**
	 * Bound to fromUri despite sharing the name UnixUriUtils_toUri; the extra file-system
	 * parameter tells the overloads apart. The file system is not forwarded, and the original path
	 * object is returned.
	 */
	@ExitHookFor(method = "sun/nio/fs/UnixUriUtils.fromUri(Lsun/nio/fs/UnixFileSystem;Ljava/net/URI;)Ljava/nio/file/Path;")
	public static Object UnixUriUtils_toUri(Object tag, Object unixUriUtilsClazz, Object unixFileSystem, URI uri, Object unixPath){
		impl.UnixUriUtils_fromUri(uri, unixPath);
		return unixPath;
	}


}
