/*
 * Opens connections from a DataSource passed as plain Object, through two method handles built per
 * instance from the javax.sql symbol; one implementation is installed once and fetched with get.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Provide access to {@code javax.sql.DataSource} methods.
 */
public class SqlDataSourceAccess extends Access
{
	private static SqlDataSourceAccess access;

	public static void install(SqlDataSourceAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlDataSourceAccess get()
	{
		return access;
	}

	private final MegamorphicMethod<Object> getConnection
		= SqlAccessUtils.forJavaOrJavaxSqlInterface("javax/sql/DataSource.getConnection()Ljava/sql/Connection;");

	private final MegamorphicMethod<Object> getConnection_StringString
		= SqlAccessUtils.forJavaOrJavaxSqlInterface("javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");

	/**
	 * The connection comes back as a plain Object for use with the other access types.
	 */
	public Object getConnection(Object dataSource) throws Exception
	{
		return getConnection.invoke(dataSource);
	}

	/**
	 * Passes user and password in that order to the two-argument getConnection; exceptions from
	 * the data source are declared as plain Exception.
	 */
	public Object getConnection(Object dataSource, String user, String password) throws Exception
	{
		return getConnection_StringString.invoke(dataSource, user, password);
	}
}
