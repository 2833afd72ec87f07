/*
 * Declares the CallableStatement getters the agent calls, with the statement passed as plain
 * Object; a subclass supplies the bodies, and one such subclass is installed once.
 */
package valvirel.core.access;

/**
 * Provide access to {@code java.sql.CallableStatement} methods.
 */
public abstract class SqlCallableStatementAccess extends Access
{
	private static SqlCallableStatementAccess access;

	public static void install(SqlCallableStatementAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlCallableStatementAccess get()
	{
		return access;
	}

	/**
	 * Each getter throws Exception, so an implementation can pass on SQLException without this
	 * class naming a java.sql type; indexes count from 1 as in JDBC.
	 */
	public abstract String getNString(Object callableStatement, int parameterIndex) throws Exception;

	public abstract String getNString(Object callableStatement, String parameterName) throws Exception;

	public abstract Object getObject(Object callableStatement, int parameterIndex) throws Exception;

	/**
	 * The type map is passed as a plain Object.
	 */
	public abstract Object getObject(Object callableStatement, int parameterIndex, Object map) throws Exception;

	public abstract Object getObject(Object callableStatement, String parameterName) throws Exception;

	public abstract Object getObject(Object callableStatement, String parameterName, Object map) throws Exception;

	public abstract String getString(Object callableStatement, int parameterIndex) throws Exception;

	public abstract String getString(Object callableStatement, String parameterName) throws Exception;
}
