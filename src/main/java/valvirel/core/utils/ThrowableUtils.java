package valvirel.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class ThrowableUtils {
	
	/**
	 * Enables to rethrow the {@code errorToThrow} 'as is' without the requirement to declare it in code
	 */
	public static void rethrowAsUncheckedException(Throwable errorToThrow) {
		// The exception is thrown without being wrapped, so catch blocks for its own type still
		// apply.
		UnsafeUtils.throwException(errorToThrow);
	}
	
	public static String toString(Throwable error) {
		if (error == null) return "null";
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		error.printStackTrace(new PrintStream(bout, true));
		// Stack trace bytes are decoded with the default charset, the same one PrintStream used to
		// encode them.
		return new String(bout.toByteArray());
	}
}
