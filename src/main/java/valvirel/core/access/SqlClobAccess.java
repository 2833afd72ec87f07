/*
 * Declares getSubString for a Clob given as plain Object; pos counts from 1, so pos 1, length 3
 * reads the first three characters.
 */
package valvirel.core.access;

/**
 * Provide access to {@code java.sql.Clob} methods.
 */
public abstract class SqlClobAccess extends Access
{
	private static SqlClobAccess access;

	public static void install(SqlClobAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static SqlClobAccess get()
	{
		return access;
	}

	public abstract String getSubString(Object clob, long pos, int length) throws Exception;
}
