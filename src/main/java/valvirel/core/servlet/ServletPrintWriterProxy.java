/*
 * Wraps a PrintWriter so that each character, string, number or line sent through it is first
 * passed to the inherited verifier and checked by checkResult. Only output that the check allows
 * is forwarded to the wrapped writer through PrintWriterAccess. Two flags are set when a check is
 * denied or a format call fails. Once either is set, every later write, print, println and append
 * call is dropped, and checkError reports an error. The format and printf calls share one
 * Formatter that is built lazily and guarded by a lock on this proxy.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Formatter;
import java.util.Locale;

import valvirel.core.access.PrintWriterAccess;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.xss.XssBackend;

public final class ServletPrintWriterProxy extends ServletOutputVerifier {

	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

	/**
	 * The wrapped writer; every forwarded call and the close, flush and error calls act on this
	 * object.
	 */
	private final Object pw;
	/**
	 * Latched by checkResult on the first denied result and never cleared, so one denial silences
	 * the writer for the rest of its life.
	 */
	private boolean xssDenied;
	/**
	 * Set only by a failed format call; like xssDenied, it is never reset, not even by clearError.
	 */
	private boolean ioError;
	/**
	 * Read once from the wrapped writer at construction; format uses it to decide whether to flush
	 * after each call.
	 */
	private final boolean autoFlush;

	// Used only by format and printf.
	private Formatter formatter;

	ServletPrintWriterProxy(
			final boolean isDebug,
			final String contentType,
			final Object printWriter,
			final XssBackend xssBackend,
			final HttpRuleService httpRuleService,
			final TaintingService taintingService,
			final boolean bufferlessLexing,
			final ReloadableValue<String> byteEncodingCharset,
			final ReloadableValue<Boolean> disableByteLexing,
			final ReloadableValue<Boolean> disableNonASCIILexing,
			final StringDataWrapperFactory stringDataWrapperFactory) {
		// The line separator comes from the line.separator system property, defaulting to "\n",
		// and the inherited verifyLineSeparator checks that string for a bare println.
		super(isDebug, contentType, printWriter, "java/io/PrintWriter",
				ObjectProxy.NO_SUPER_INTERFACES, System.getProperty("line.separator", "\n"), xssBackend,
				httpRuleService, taintingService, bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
		pw = printWriter;
		autoFlush = PrintWriterAccess.get().autoFlush(pw);
	}

	@Override
	public Object getServletOutput() {
		return pw;
	}

	/**
	 * Every write, print, println and append path tests this before verifying, so blocked output
	 * is not even passed to the verifier.
	 */
	private boolean skipWrite() {
		return xssDenied || ioError;
	}

	@Override
	protected CheckedResult checkResult(final Result result, final boolean newLine) {
		// The inherited check decides the outcome; this override only records a denial so that
		// later writes are skipped.
		final CheckedResult checkedResult = super.checkResult(result, newLine);
		if (checkedResult.isDenied()) {
			xssDenied = true;
		}
		return checkedResult;
	}

	@Override
	protected void closeWriterOrStream() {
		// Unlike close(), a failure here is logged at debug level and swallowed instead of
		// propagating.
		try {
			PrintWriterAccess.get().close(pw);
		} catch (final Exception e) {
			VMLog.debug(LOG_CATEGORY, e);
		}
	}

	@ObjectProxyMethod
	public void flush() throws IOException {
		PrintWriterAccess.get().flush(pw);
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		// Verification is switched off before the wrapped writer is closed; the close itself is
		// never checked or blocked.
		verifier.disableVerification();
		PrintWriterAccess.get().close(pw);
	}

	@ObjectProxyMethod
	public boolean checkError() {
		// A blocked proxy reports an error even if the wrapped writer has none, so callers polling
		// checkError see that output is being dropped.
		if (skipWrite()) {
			return true;
		}
		return PrintWriterAccess.get().checkError(pw);
	}

	@ObjectProxyMethod
	public void clearError() {
		PrintWriterAccess.get().clearError(pw);
	}

	@ObjectProxyMethod
	public void write(final int c) {
		// The int is cast to char for checking, so only its low 16 bits are verified, while the
		// original int is forwarded.
		if (!skipWrite() && verify((char) c)) {
			PrintWriterAccess.get().write(pw, c);
		}
	}

	@ObjectProxyMethod
	public void write(final char[] chars, final int offset, final int len) {
		if (!skipWrite() && verify(chars, offset, len)) {
			PrintWriterAccess.get().write(pw, chars, offset, len);
		}
	}

	@ObjectProxyMethod
	public void write(final char[] chars) {
		if (!skipWrite() && verify(chars)) {
			PrintWriterAccess.get().write(pw, chars);
		}
	}

	@ObjectProxyMethod
	public void write(final String s, final int offset, final int len) {
		if (!skipWrite() && verify(s, offset, len)) {
			PrintWriterAccess.get().write(pw, s, offset, len);
		}
	}

	@ObjectProxyMethod
	public void write(final String str) {
		// String.valueOf turns a null string into "null" for the check, while the original
		// reference, possibly null, is forwarded.
		if (!skipWrite() && verify(String.valueOf(str))) {
			PrintWriterAccess.get().write(pw, str);
		}
	}

	@ObjectProxyMethod
	public void print(final boolean b) {
		if (!skipWrite() && verify(String.valueOf(b))) {
			PrintWriterAccess.get().print(pw, b);
		}
	}

	@ObjectProxyMethod
	public void print(final char c) {
		if (!skipWrite() && verify(c)) {
			PrintWriterAccess.get().print(pw, c);
		}
	}

	@ObjectProxyMethod
	public void print(final int i) {
		if (!skipWrite() && verify(String.valueOf(i))) {
			PrintWriterAccess.get().print(pw, i);
		}
	}

	@ObjectProxyMethod
	public void print(final long l) {
		if (!skipWrite() && verify(String.valueOf(l))) {
			PrintWriterAccess.get().print(pw, l);
		}
	}

	@ObjectProxyMethod
	public void print(final float f) {
		if (!skipWrite() && verify(String.valueOf(f))) {
			PrintWriterAccess.get().print(pw, f);
		}
	}

	@ObjectProxyMethod
	public void print(final double d) {
		if (!skipWrite() && verify(String.valueOf(d))) {
			PrintWriterAccess.get().print(pw, d);
		}
	}

	@ObjectProxyMethod
	public void print(final char[] c) {
		if (!skipWrite() && verify(c)) {
			PrintWriterAccess.get().print(pw, c);
		}
	}

	@ObjectProxyMethod
	public void print(final String str) {
		if (!skipWrite() && verify(String.valueOf(str))) {
			PrintWriterAccess.get().print(pw, str);
		}
	}

	@ObjectProxyMethod
	public void print(final Object o) {
		if (!skipWrite() && verify(String.valueOf(o))) {
			PrintWriterAccess.get().print(pw, o);
		}
	}

	@ObjectProxyMethod
	public void println() {
		// A bare println verifies only the line separator chosen in the constructor.
		if (!skipWrite() && verifyLineSeparator()) {
			PrintWriterAccess.get().println(pw);
		}
	}

	@ObjectProxyMethod
	public void println(final boolean b) {
		// The verifyln overloads verify the value and then hand the verifier's result to an
		// inherited verifyln, which is not given the line separator here.
		if (!skipWrite() && verifyln(String.valueOf(b))) {
			PrintWriterAccess.get().println(pw, b);
		}
	}

	@ObjectProxyMethod
	public void println(final char c) {
		if (!skipWrite() && verifyln(c)) {
			PrintWriterAccess.get().println(pw, c);
		}
	}

	@ObjectProxyMethod
	public void println(final int i) {
		if (!skipWrite() && verifyln(String.valueOf(i))) {
			PrintWriterAccess.get().println(pw, i);
		}
	}

	@ObjectProxyMethod
	public void println(final long l) {
		if (!skipWrite() && verifyln(String.valueOf(l))) {
			PrintWriterAccess.get().println(pw, l);
		}
	}

	@ObjectProxyMethod
	public void println(final float f) {
		if (!skipWrite() && verifyln(String.valueOf(f))) {
			PrintWriterAccess.get().println(pw, f);
		}
	}

	@ObjectProxyMethod
	public void println(final double d) {
		if (!skipWrite() && verifyln(String.valueOf(d))) {
			PrintWriterAccess.get().println(pw, d);
		}
	}

	@ObjectProxyMethod
	public void println(final char[] c) {
		if (!skipWrite() && verifyln(c)) {
			PrintWriterAccess.get().println(pw, c);
		}
	}

	@ObjectProxyMethod
	public void println(final String str) {
		if (!skipWrite() && verifyln(String.valueOf(str))) {
			PrintWriterAccess.get().println(pw, str);
		}
	}

	@ObjectProxyMethod
	public void println(final Object o) {
		if (!skipWrite() && verifyln(String.valueOf(o))) {
			PrintWriterAccess.get().println(pw, o);
		}
	}

	@ObjectProxyMethod("printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
	public Object printf(final String s, final Object... args) {
		return format(Locale.getDefault(), s, args);
	}

	@ObjectProxyMethod("printf(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
	public Object printf(final Object l, final String s, final Object... args) {
		return format(l, s, args);
	}

	@ObjectProxyMethod("format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
	public Object format(final String s, final Object... args) {
		return format(Locale.getDefault(), s, args);
	}

	@ObjectProxyMethod("format(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
	public Object format(final Object locale, final String s, final Object... args) {
		try {
			synchronized (this) {
				// The Formatter is rebuilt only when none exists yet or the locale is a different
				// object; the same Locale instance reuses it.
				if (formatter == null || formatter.locale() != locale) {
					// The Formatter appends to getImpl() rather than to pw, so its output takes
					// the path of that object rather than going straight to the wrapped writer.
					formatter = new Formatter((Appendable) getImpl(), (Locale) locale);
				}
				formatter.format((Locale) locale, s, args);
				// Flushing here matches the autoFlush setting of the wrapped writer, which the
				// Formatter does not apply itself.
				if (autoFlush) {
					PrintWriterAccess.get().flush(pw);
				}
			}
		} catch (final Exception exp) {
			// An interrupted write restores the thread's interrupt flag and leaves both error
			// flags unchanged.
			if (exp instanceof InterruptedIOException) {
				Thread.currentThread().interrupt();
			} else {
				// Any other failure marks both this proxy and the wrapped writer as errored, so
				// later proxied writes are skipped.
				ioError = true;
				PrintWriterAccess.get().setError(pw);
			}
		}
		// Returning getImpl() lets callers chain calls as they would on the PrintWriter that
		// format returns.
		return getImpl();
	}

	@ObjectProxyMethod({
			"append(Ljava/lang/CharSequence;)Ljava/io/PrintWriter;",
			"append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"
	})
	public Object append(final CharSequence c) {
		// A null sequence is handed to the verifier as is, unlike the String paths that first
		// convert it with String.valueOf.
		if (!skipWrite() && verify(c)) {
			PrintWriterAccess.get().append(pw, c);
		}
		return getImpl();
	}

	@ObjectProxyMethod({
			"append(Ljava/lang/CharSequence;II)Ljava/io/PrintWriter;",
			"append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;"
	})
	public Object append(final CharSequence c, final int start, final int end) {
		if (!skipWrite() && verify(c, start, end)) {
			PrintWriterAccess.get().append(pw, c, start, end);
		}
		return getImpl();
	}

	@ObjectProxyMethod({
			"append(C)Ljava/io/PrintWriter;",
			"append(C)Ljava/io/Writer;",
			"append(C)Ljava/lang/Appendable;"
	})
	public Object append(final char c) {
		if (!skipWrite() && verify(c)) {
			PrintWriterAccess.get().append(pw, c);
		}
		return getImpl();
	}

	/**
	 * Each verify overload checks one verifier result with newLine false and reports whether the
	 * checked result is allowed.
	 */
	private boolean verify(final char c) {
		return checkResult(verifier.verify(c), false).isAllowed();
	}

	private boolean verify(final String str, final int off, final int len) {
		return checkResult(verifier.verify(String.valueOf(str), off, len), false).isAllowed();
	}

	private boolean verify(final CharSequence ceq) {
		return checkResult(verifier.verify(ceq), false).isAllowed();
	}

	private boolean verify(final CharSequence ceq, final int start, final int end) {
		return checkResult(verifier.verify(ceq, start, end), false).isAllowed();
	}

	private boolean verify(final char[] c, final int start, final int end) {
		return checkResult(verifier.verify(c, start, end), false).isAllowed();
	}

	private boolean verify(final char[] c) {
		return checkResult(verifier.verify(c), false).isAllowed();
	}

	@Override
	protected boolean verifyLineSeparator() {
		return checkResult(verifier.verify(lineSeparator), false).isAllowed();
	}

	private boolean verifyln(final String str) {
		return verifyln(verifier.verify(str));
	}

	private boolean verifyln(final char c) {
		return verifyln(verifier.verify(c));
	}

	private boolean verifyln(final char[] c) {
		return verifyln(verifier.verify(c));
	}

	@Override
	protected void writeString(final String str) {
		// Writes straight to the wrapped writer with no skipWrite or verifier check.
		PrintWriterAccess.get().write(pw, str);
	}
}
