/*
 * Implements SQLExceptionAccess by reading the error code, testing types and building new
 * SQLException instances through handles resolved from JVM descriptors. The getErrorCode
 * dispatcher serves two purposes, reading the code and deciding whether an exception belongs to
 * the SQL exception type.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * An implementation of {@code SQLExceptionAccess} to be installed by the runtime agent.
 */
public final class SQLExceptionAccessImpl extends SQLExceptionAccess
{
	private final MegamorphicMethod<Integer> getErrorCode = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/SQLException.getErrorCode()I");
	/**
	 * The constructor handle is tied to the platform loader and to BuiltInSelfTest.SQL, and
	 * targets the SQLException constructor that takes one String.
	 */
	private final ConstructorAccess newSQLException = new ConstructorAccess<>(BuiltInSelfTest.SQL, getPlatformLoader(), "java/sql/SQLException.<init>(Ljava/lang/String;)V");

	@Override
	public int getErrorCode(Exception e)
	{
		return getErrorCode.invokeInt(e);
	}

	@Override
	public boolean isInstanceOf(Exception e)
	{
		// The type test reuses the error-code dispatcher rather than a separate class check.
		return getErrorCode.isInstanceOf(e);
	}

	@Override
	public Exception newSQLException(String message)
	{
		// newInstance yields Object, so the result is cast to Exception before it is returned.
		return (Exception) newSQLException.newInstance(message);
	}
}
