package valvirel.core.env;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Enum of the operating systems the agent runs on. The constant names are the names hooks list in
 * their os attribute, and in lower case the names ARMR rules list as target operating systems.
 */
public enum OSInfo
{
	AIX,
	LINUX,
	SOLARIS,
	WINDOWS;

	/**
	 * This is computed on the first call. An unrecognized host leaves it null, so every later call
	 * fails again.
	 */
	private static OSInfo hostInfo;

	/**
	 * Enum.valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
	 * and null throws NullPointerException, as JREInfo.isCompatible does.
	 */
	public boolean isCompatible(String infoString)
	{
		return this == Enum.valueOf(OSInfo.class, infoString);
	}

	/**
	 * Returns the operating system of the host. Throws a UnsupportedOperationException if the host
	 * operating system is not recognized.
	 *
	 * @return operating system of the host
	 * @exception UnsupportedOperationException if the host operating system is not recognized
	 */
	public static OSInfo getHostInfo()
	{
		if (hostInfo == null)
		{
			String osName = System.getProperty("os.name", "<unknown>");
			// os.name is matched by prefix, so "Windows 10" and "Windows Server 2019" both give
			// WINDOWS. A missing property gives "<unknown>" and fails below.
			if (osName.startsWith("Windows"))
				hostInfo = OSInfo.WINDOWS;
			else if (osName.startsWith("Linux"))
				hostInfo = OSInfo.LINUX;
			else if (osName.startsWith("AIX"))
				hostInfo = OSInfo.AIX;
			else if (osName.startsWith("SunOS") || osName.startsWith("Solaris"))
				hostInfo = OSInfo.SOLARIS;

			if (hostInfo == null)
			{
				String message = "Unknown operating system '" + osName + "'";
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled(message);
				throw new UnsupportedOperationException(message);
			}
		}
		return hostInfo;
	}

	public static boolean isWindows()
	{
		return getHostInfo() == OSInfo.WINDOWS;
	}

	public static String getProcessID()
	{
		// The pid is given as decimal text, e.g. "4711".
		return String.valueOf(ProcessHandle.current().pid());
	}

	/**
	 * Returns the host name that events report: the configured name when one is given, otherwise
	 * the name of the local host, or null when the local host cannot be resolved.
	 *
	 * @param domainNameHost configured host name, may be null or empty
	 */
	public static String getHostName(String domainNameHost)
	{
		// An empty configured name counts as none.
		if (domainNameHost != null && !domainNameHost.isEmpty())
			return domainNameHost;
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException unknown)
		{
			return null;
		}
	}
}
