/*
 * Error thrown for recompiler failures. Each static factory throws the error itself instead of
 * returning it, so a call site written as throw RecompilerError.x() never reaches its own throw. A
 * null message falls back to a default text, and the constructor passes each new error to the
 * recompiler self-test's failIfEnabled.
 */
package valvirel.core.recompiler;

import valvirel.core.logging.BuiltInSelfTest;

public final class RecompilerError extends Error
{
	private static final String DEFAULT_INVALID_MSG     = "Invalid state";
	private static final String DEFAULT_UNSUPPORTED_MSG = "Unsupported operation";

	public static RecompilerError invalidState(final String message)
	{
		throw new RecompilerError(message == null
										  ? DEFAULT_INVALID_MSG
										  : message);
	}

	public static RecompilerError invalidState()
	{
		throw new RecompilerError(DEFAULT_INVALID_MSG);
	}

	static RecompilerError unsupportedOperation(final String message)
	{
		throw new RecompilerError(message == null
										  ? DEFAULT_UNSUPPORTED_MSG
										  : message);
	}

	static RecompilerError unsupportedOperation()
	{
		throw new RecompilerError(DEFAULT_UNSUPPORTED_MSG);
	}

	private RecompilerError(final String message)
	{
		super(message);
		BuiltInSelfTest.RECOMPILER.failIfEnabled(this);
	}
}
