package valvirel.core.trampolines;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Name lookups: the public InetAddress lookups called by application code, and the reverse and
 * name-service lookups InetAddress makes itself. The implementation decides whether a lookup may
 * happen and then performs it.
 */
public abstract class DNSLookupTrampolineSPI extends BootstrapTrampoline {

	/**
	 * Installed by TrampolineInitializer.initDnsTrampoline.
	 */
	static DNSLookupTrampolineSPI impl;

	protected DNSLookupTrampolineSPI() {
	}

	/**
	 * Returns the InetAddress for host.
	 */
	protected abstract Object getByNameImpl(String host) throws UnknownHostException;

	/**
	 * Returns the InetAddress array for host, as an InetAddress[].
	 */
	protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException;

	protected abstract String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException;

	protected abstract String getHostFromNameServiceImpl(Object inetAddress, boolean checkSecurityManagerConnect);

	/**
	 * Returns the InetAddress array the name service finds for host, as an InetAddress[].
	 */
	protected abstract Object[] lookupAllHostAddrImpl(Object nameService, String host) throws UnknownHostException;

	@InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
	public static InetAddress getByName(final String host) throws UnknownHostException {
		return (InetAddress) impl.getByNameImpl(host);
	}

	@InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
	public static InetAddress[] getAllByName(final String host) throws UnknownHostException {
		return (InetAddress[]) impl.getAllByNameImpl(host);
	}

	/**
	 * A refused reverse lookup gives the literal address, which is also what getCanonicalHostName
	 * returns when the name cannot be found.
	 */
	@InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
	public static String getCanonicalHostName(final InetAddress address) {
		try {
			return impl.getCanonicalHostNameImpl(address);
		} catch (UnknownHostException refused) {
			return address.getHostAddress();
		}
	}

	/**
	 * Replaces the calls InetAddress makes itself from getHostName and getCanonicalHostName.
	 */
	@InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;", appliesToSelf = true)
	public static String getHostFromNameService(final InetAddress address, final boolean check) {
		return impl.getHostFromNameServiceImpl(address, check);
	}

	/**
	 * Replaces the name-service calls in InetAddress; the name service type is not public, so it
	 * is passed on as an Object.
	 */
	@InvokeHookFor(method = "java/net/InetAddress$NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;", jre = "ANY_11_PLUS")
	public static InetAddress[] lookupAllHostAddr(final Object nameService, final String host) throws UnknownHostException {
		return (InetAddress[]) impl.lookupAllHostAddrImpl(nameService, host);
	}

	@InvokeHookFor(method = "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;", jre = { "ANY_6", "ANY_7", "ANY_8" })
	public static InetAddress[] lookupAllHostAddr_Java8(final Object nameService, final String host) throws UnknownHostException {
		return (InetAddress[]) impl.lookupAllHostAddrImpl(nameService, host);
	}
}
