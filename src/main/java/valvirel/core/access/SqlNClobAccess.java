package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Provide access to {@code java.sql.NClob} methods.
 */
public class SqlNClobAccess extends Access
{
	private static SqlNClobAccess access;

	public static void install(SqlNClobAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlNClobAccess get()
	{
		return access;
	}

	/**
	 * NClob inherits getSubString from Clob without declaring it again, so the handle names Clob as
	 * its owner; it still applies to every NClob.
	 */
	private final MegamorphicMethod<String> getSubString_LongInt
		= SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

	/**
	 * pos is 1-based, as in JDBC. pos 1 with length 5 returns the first five characters, or fewer
	 * if the value is shorter.
	 */
	public String getSubstring(Object nclob, long pos, int length) throws Exception
	{
		return getSubString_LongInt.invokeString(nclob, pos, length);
	}
}
