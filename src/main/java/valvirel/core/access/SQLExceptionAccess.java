package valvirel.core.access;

/**
 * Provide access to {@code java.sql.SQLException} methods.
 */
public abstract class SQLExceptionAccess extends Access
{
	private static SQLExceptionAccess access;

	public static void install(SQLExceptionAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SQLExceptionAccess get()
	{
		return access;
	}

	/**
	 * The exception is passed as a plain Exception, since the agent does not link against the JDBC
	 * types.
	 */
	public abstract int getErrorCode(Exception e);

	public abstract boolean isInstanceOf(Exception e);

	/**
	 * Returned as a plain Exception for the same reason getErrorCode takes one.
	 */
	public abstract Exception newSQLException(String message);
}
