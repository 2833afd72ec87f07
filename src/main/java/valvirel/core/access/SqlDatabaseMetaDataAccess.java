/*
 * Declares two DatabaseMetaData reads, product name and URL, for a metadata object passed as plain
 * Object; a subclass supplies both and is installed once through install.
 */
package valvirel.core.access;

/**
 * Provide access to {@code java.sql.DatabaseMetaData} methods.
 */
public abstract class SqlDatabaseMetaDataAccess extends Access
{
	private static SqlDatabaseMetaDataAccess access;

	public static void install(SqlDatabaseMetaDataAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlDatabaseMetaDataAccess get()
	{
		return access;
	}

	public abstract String getDatabaseProductName(Object databaseMetaData) throws Exception;

	public abstract String getURL(Object databaseMetaData) throws Exception;
}
