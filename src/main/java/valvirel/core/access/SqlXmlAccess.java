/*
 * Forwards SQLXML.getString to a dispatcher built from that method's JVM descriptor. A single
 * instance lives in a static holder that install sets after checkInstall and that get returns,
 * null before installation.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Provide access to {@code java.sql.SQLXML} methods.
 */
public final class SqlXmlAccess extends Access
{
	private static SqlXmlAccess access;

	public static void install(SqlXmlAccess impl)
	{
		checkInstall(access, impl);
        access = impl;
	}

	public static SqlXmlAccess get()
	{
		return access;
	}

	private final MegamorphicMethod<String> getString
		= SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/SQLXML.getString()Ljava/lang/String;");

	public String getString(Object sqlXml)
	{
		// An empty argument array is passed because getString takes no parameters.
		return getString.invokeString(sqlXml, ReflectionUtils.EMPTY_ARGS);
	}
}
