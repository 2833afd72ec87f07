package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Provide access to {@code java.net.InetAddress} lookups, used to perform a name lookup once the
 * lookup rules allowed it.
 */
public class InetAddressAccess extends Access
{
	private static InetAddressAccess access;

	public static void install(InetAddressAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static InetAddressAccess get()
	{
		return access;
	}

	/**
	 * The reverse lookup method is private and static in InetAddress, so it is reached by
	 * reflection with a null target.
	 */
	private final MethodAccess<String> getHostFromNameService = new MethodAccess<>(BuiltInSelfTest.NET, null,
		"java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

	public Object getByName(String host) throws UnknownHostException
	{
		// A null or empty host yields the loopback address. A literal IP address needs no lookup.
		return InetAddress.getByName(host);
	}

	public Object[] getAllByName(String host) throws UnknownHostException
	{
		// Returns at least one address; otherwise it throws UnknownHostException.
		return InetAddress.getAllByName(host);
	}

	public String getHostAddress(Object inetAddress)
	{
		// Returns the textual form of the address; no name lookup happens.
		return ((InetAddress) inetAddress).getHostAddress();
	}

	public String getCanonicalHostName(Object inetAddress) throws UnknownHostException
	{
		return ((InetAddress) inetAddress).getCanonicalHostName();
	}

	public String getHostFromNameService(Object inetAddress, boolean checkSecurityManagerConnect)
	{
		// The first argument is the null target for the static method.
		return getHostFromNameService.invokeString(null, inetAddress, checkSecurityManagerConnect);
	}
}
