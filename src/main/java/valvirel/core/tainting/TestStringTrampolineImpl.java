/*
 * Wraps a second StringTrampolineImpl as a self-test of the tainted String operations. Each
 * comparing operation first runs the plain java.lang.String method, then the wrapped taint-aware
 * implementation, and checks the two results with TaintDebugger.testEquals. The taint-aware result
 * is the one returned, so callers keep whatever it carries, while any Throwable from the wrapped
 * call or the comparison is rethrown through TaintDebugger.testFailed. test() must be called once
 * with the implementation to check before any operation runs. The byte, char-array and valueOf
 * operations have no reference result: they only delegate and convert failures.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringTrampoline;

public class TestStringTrampolineImpl extends StringTrampoline {

	/**
	 * Implementation under test, set once by test(); while it is still null, every overridden
	 * operation hits a NullPointerException inside its try block, which is then reported through
	 * testFailed.
	 */
	StringTrampolineImpl taintImpl;

	public TestStringTrampolineImpl() {
		// Fails the built-in self test unless getImpl() on the base trampoline returns this very
		// instance.
		if (this.getImpl() != this) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.String testing is enabled");
	}

	public final void test(StringTrampolineImpl impl) {
		// Only one implementation is accepted: a second call is reported as a self-test failure
		// before the field is overwritten.
		if (taintImpl != null) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		taintImpl = impl;
	}

	@Override
	protected final CharSequence subSequenceImpl(String string, int beginIndex, int endIndex) {
		// The reference result is computed outside the try block, so an exception from String
		// itself propagates unchanged and the wrapped implementation is never called. For example,
		// endIndex < beginIndex throws StringIndexOutOfBoundsException here. Every comparing
		// method below follows this same order.
		final CharSequence realResult = string.subSequence(beginIndex, endIndex);
		CharSequence taintResult;
		try {
			taintResult = taintImpl.subSequenceImpl(string, beginIndex, endIndex);
			// A Throwable from either the wrapped call or this comparison lands in the catch below
			// and is rethrown as the result of testFailed.
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		// The taint-aware result is returned rather than realResult, so whatever the wrapped
		// implementation attached to it reaches the caller.
		return taintResult;
	}

	@Override
	protected final String substringImpl(String string, int beginIndex) {
		final String realResult = string.substring(beginIndex);
		String taintResult;
		try {
			taintResult = taintImpl.substringImpl(string, beginIndex);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String substringImpl(String string, int beginIndex, int endIndex) {
		final String realResult = string.substring(beginIndex, endIndex);
		String taintResult;
		try {
			taintResult = taintImpl.substringImpl(string, beginIndex, endIndex);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String concatImpl(String string, String str) {
		final String realResult = string.concat(str);
		String taintResult;
		try {
			taintResult = taintImpl.concatImpl(string, str);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement) {
		final String realResult = string.replace(pattern, replacement);
		String taintResult;
		try {
			taintResult = taintImpl.replaceImpl(string, pattern, replacement);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String replaceImpl(String string, char oldChar, char newChar) {
		final String realResult = string.replace(oldChar, newChar);
		String taintResult;
		try {
			taintResult = taintImpl.replaceImpl(string, oldChar, newChar);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String[] splitImpl(String string, String regex, int limit) {
		// The limit is passed unchanged to both sides. For example, "a,b,,".split(",", 0) gives
		// [a, b] while a limit of -1 gives [a, b, "", ""], so a wrapped split must reproduce both
		// behaviours.
		final String[] realResult = string.split(regex, limit);
		String[] taintResult;
		try {
			taintResult = taintImpl.splitImpl(string, regex, limit);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String[] splitImpl(String string, String regex) {
		final String[] realResult = string.split(regex);
		String[] taintResult;
		try {
			taintResult = taintImpl.splitImpl(string, regex);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String trimImpl(String string) {
		final String realResult = string.trim();
		String taintResult;
		try {
			taintResult = taintImpl.trimImpl(string);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String toLowerCaseImpl(String string) {
		// The reference call uses the JVM default locale, so the wrapped implementation must apply
		// the same locale to produce an equal result.
		final String realResult = string.toLowerCase();
		String taintResult;
		try {
			taintResult = taintImpl.toLowerCaseImpl(string);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String toUpperCaseImpl(String string) {
		final String realResult = string.toUpperCase();
		String taintResult;
		try {
			taintResult = taintImpl.toUpperCaseImpl(string);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String toLowerCaseImpl(String string, Object locale) {
		// A non-Locale argument is reported through testFailed before the reference call casts it.
		if (!(locale instanceof Locale))
			TaintDebugger.testFailed("param is not instanceof Locale");
		final String realResult = string.toLowerCase((Locale) locale);
		String taintResult;
		try {
			taintResult = taintImpl.toLowerCaseImpl(string, locale);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected final String toUpperCaseImpl(String string, Object locale) {
		if (!(locale instanceof Locale))
			TaintDebugger.testFailed("param is not instanceof Locale");
		final String realResult = string.toUpperCase((Locale) locale);
		String taintResult;
		try {
			taintResult = taintImpl.toUpperCaseImpl(string, locale);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected char[] toCharArrayImpl(String string) {
		// No reference array is produced here, so only exceptions from the wrapped implementation
		// are checked.
		char[] taintResult;
		try {
			taintResult = taintImpl.toCharArrayImpl(string);

		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected byte[] getBytesImpl(String string) {
		byte[] taintResult;
		try {
			taintResult = taintImpl.getBytesImpl(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected byte[] getBytesImpl(String string, String charset) throws UnsupportedEncodingException {
		byte[] taintResult;
		try {
			taintResult = taintImpl.getBytesImpl(string, charset);
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected byte[] RI_getBytes(String string, Object charset) {
		byte[] taintResult;
		try {
			taintResult = taintImpl.RI_getBytes(string, charset);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected byte[] getBytesImpl(String string, Object charset) {
		byte[] taintResult;
		try {
			taintResult = taintImpl.getBytesImpl(string, charset);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected void getBytesImpl(String string, int srcBegin, int srcEnd, byte dst[], int dstBegin) {
		try {
			// The wrapped implementation writes directly into dst and nothing is compared; only
			// its failures are converted.
			taintImpl.getBytesImpl(string, srcBegin, srcEnd, dst, dstBegin);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	protected void getCharsImpl(String string, int srcBegin, int srcEnd, char dst[], int dstBegin) {
		try {
			taintImpl.getCharsImpl(string, srcBegin, srcEnd, dst, dstBegin);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	protected String valueOfImpl(char data[], int offset, int count) {
		String taintResult;
		try {
			taintResult = taintImpl.valueOfImpl(data, offset, count);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}
}
