/*
 * Holds one installed implementation that runs PreparedStatement execute calls on statements
 * passed as plain Object; install stores it after checkInstall sees the current and new values,
 * and get hands it to callers.
 */
package valvirel.core.access;

/**
 * Provide access to {@code java.sql.PreparedStatement} methods.
 */
public abstract class SqlPreparedStatementAccess extends Access
{
	private static SqlPreparedStatementAccess access;

	public static void install(SqlPreparedStatementAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlPreparedStatementAccess get()
	{
		// Returns null until install has run.
		return access;
	}

	public abstract boolean execute(Object preparedStatement) throws Exception;

	public abstract long executeLargeUpdate(Object preparedStatement) throws Exception;

	public abstract Object executeQuery(Object preparedStatement) throws Exception;

	public abstract int executeUpdate(Object preparedStatement) throws Exception;
}
