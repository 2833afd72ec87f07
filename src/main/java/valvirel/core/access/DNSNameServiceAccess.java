package valvirel.core.access;

import java.net.UnknownHostException;

import valvirel.core.env.JREInfo;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Provide access to the name service behind {@code java.net.InetAddress}, which resolves a host
 * name to its addresses.
 */
public class DNSNameServiceAccess extends Access
{
	private static DNSNameServiceAccess access;

	public static void install(DNSNameServiceAccess impl)
	{
		// checkInstall throws before the assignment below, so a rejected install leaves the
		// earlier implementation in place.
		checkInstall(access, impl);
		access = impl;
	}

	public static DNSNameServiceAccess get()
	{
		return access;
	}

	/**
	 * The name service interface is nested in InetAddress from Java 9 on and a separate sun.net
	 * type before that.
	 */
	private final MegamorphicMethod<Object[]> lookupAllHostAddr = new MegamorphicMethod<>(
		JREInfo.getHostInfo().isJava9Plus()
			? "java/net/InetAddress$NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;"
			: "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;");

	/**
	 * An UnknownHostException from the name service reaches the caller unwrapped.
	 */
	public Object[] lookupAllHostAddr(Object nameService, String host) throws UnknownHostException
	{
		// nameService must implement the interface named in the symbol chosen for the running Java
		// version. That choice is made once, when this instance is created.
		return lookupAllHostAddr.invoke(nameService, host);
	}
}
