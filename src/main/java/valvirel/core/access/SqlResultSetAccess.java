/*
 * Keeps one process-wide SqlResultSetAccess whose subclass reads column values from a result set
 * passed as a plain Object, so callers hold no compile-time reference to java.sql types. install
 * hands the stored and the new implementation to checkInstall before replacing the static holder,
 * and get returns whatever is stored, which is null until install runs.
 */
package valvirel.core.access;

/**
 * Provide access to {@code java.sql.ResultSet} methods.
 */
public abstract class SqlResultSetAccess extends Access
{
	private static SqlResultSetAccess access;

	public static void install(SqlResultSetAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlResultSetAccess get()
	{
		return access;
	}

	/**
	 * Every getter is abstract and declares Exception, so each caller must handle whatever the
	 * installed subclass lets escape.
	 */
	public abstract String getNString(Object resultSet, int columnIndex) throws Exception;

	public abstract String getNString(Object resultSet, String columnLabel) throws Exception;

	public abstract Object getObject(Object resultSet, int columnIndex) throws Exception;

	public abstract Object getObject(Object resultSet, String columnLabel) throws Exception;

	public abstract String getString(Object resultSet, int columnIndex) throws Exception;

	public abstract String getString(Object resultSet, String columnLabel) throws Exception;

	/**
	 * The array comes back as Object, leaving its concrete type to the caller.
	 */
	public abstract Object getArray(Object resultSet, int i) throws Exception;

	public abstract Object getArray(Object resultSet, String colName) throws Exception;
}
