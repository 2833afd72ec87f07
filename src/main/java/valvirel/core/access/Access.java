package valvirel.core.access;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.utils.ClassLoaderUtils;

/**
 * Base of the access types. Each type holds one implementation, installed once at agent start
 * through its static install method.
 */
public abstract class Access
{
	/**
	 * Every access type the agent knows of; checkAllInstalled requires one install for each.
	 */
	private static final Class<?>[] ACCESS_TYPES = {
		ByteBufferAccess.class,
		ByteWriterAccess.class,
		CollectionsAccess.class,
		DNSNameServiceAccess.class,
		InetAddressAccess.class,
		IteratorAccess.class,
		JspCommonExtraWriterAccess.class,
		MapAccess.class,
		MapEntryAccess.class,
		PrintWriterAccess.class,
		SQLExceptionAccess.class,
		SqlCallableStatementAccess.class,
		SqlClobAccess.class,
		SqlConnectionAccess.class,
		SqlDataSourceAccess.class,
		SqlDatabaseMetaDataAccess.class,
		SqlNClobAccess.class,
		SqlPreparedStatementAccess.class,
		SqlResultSetAccess.class,
		SqlStatementAccess.class,
		SqlXmlAccess.class,
		XMLParserAccess.class
	};

	/**
	 * Guarded by its own monitor, both when installs are recorded and when they are checked.
	 */
	private static final Set<Class<?>> INSTALLED = new HashSet<>();

	/**
	 * Rejects a null implementation and a second install of the same type, then records the type
	 * as installed.
	 */
	protected static void checkInstall(Access current, Access impl)
	{
		if (impl == null)
		{
			throw new IllegalArgumentException("Access implementation must not be null");
		}
		// Resolved before the check on current, so the message names the access type even when
		// impl is a subclass.
		final Class<?> type = getAccessType(impl.getClass());
		// current is the type's static holder; a non-null value means that type was installed
		// before.
		if (current != null)
		{
			throw new IllegalStateException(type.getName() + " is already installed");
		}
		synchronized (INSTALLED)
		{
			INSTALLED.add(type);
		}
	}

	/**
	 * Fails with the names of all access types that have no implementation installed.
	 */
	public static void checkAllInstalled()
	{
		// Missing names are gathered under the lock, and the exception is thrown after the lock is
		// released.
		final List<String> notInstalled = new ArrayList<>();
		synchronized (INSTALLED)
		{
			for (Class<?> type : ACCESS_TYPES)
			{
				if (!INSTALLED.contains(type))
				{
					notInstalled.add(type.getName());
				}
			}
		}
		if (!notInstalled.isEmpty())
		{
			throw new IllegalStateException("Access types without an installed implementation: " + notInstalled);
		}
	}

	/**
	 * The loader that defines the java.sql and javax.sql types: the platform loader, or the
	 * extension loader before Java 9.
	 */
	public static ClassLoader getPlatformLoader()
	{
		return ClassLoaderUtils.getExtOrPlatformLoader();
	}

	/**
	 * An implementation may subclass its access type, so the type is the class directly below
	 * Access.
	 */
	private static Class<?> getAccessType(Class<?> implClass)
	{
		Class<?> type = implClass;
		// Walks up from the implementation class. For an impl class extending SqlClobAccess, the
		// result is SqlClobAccess.
		while (type.getSuperclass() != Access.class)
		{
			type = type.getSuperclass();
		}
		return type;
	}
}
