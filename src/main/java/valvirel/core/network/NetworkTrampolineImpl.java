/*
 * Receives socket connect, accept, bind and server-bind events and answers whether each one may
 * proceed. The constructor builds one NetworkSecurityInterceptor per SocketRuleType, and all of
 * them share the same rule-storage provider and boot check. Each event is therefore checked only
 * against the rules of its own type. Connect and accept pass the remote host name, IP and port.
 * Bind and server bind pass only the local IP and port. A null address is checked as
 * SocketConstants.ANY_IP4.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.armr.socket.SocketConstants;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.BootCheck;
import valvirel.core.trampolines.NetworkTrampoline;

public final class NetworkTrampolineImpl extends NetworkTrampoline {
	private final NetworkSecurityInterceptor serverBindInterceptor;
	private final NetworkSecurityInterceptor acceptInterceptor;
	private final NetworkSecurityInterceptor bindInterceptor;
	private final NetworkSecurityInterceptor connectInterceptor;

	/**
	 * The four interceptors differ only in their rule type, so adding an event kind means adding
	 * one more interceptor here.
	 */
	public NetworkTrampolineImpl(SocketRuleStorageProvider ruleStorageProvider, BootCheck bootCheck) {
		serverBindInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND,
			ruleStorageProvider, bootCheck);
		acceptInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT, ruleStorageProvider,
			bootCheck);
		bindInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND, ruleStorageProvider,
			bootCheck);
		connectInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT, ruleStorageProvider,
			bootCheck);
	}

	// region ========================= NETWORK METHODS =========================

	@Override
	protected boolean connectEvent(InetAddress remoteAddr, int remotePort) {
		return connectOrAcceptSocketEvent(remoteAddr, remotePort, connectInterceptor);
	}

	@Override
	protected boolean acceptEvent(InetAddress remoteAddr, int remotePort) {
		return connectOrAcceptSocketEvent(remoteAddr, remotePort, acceptInterceptor);
	}

	@Override
	protected boolean bindEvent(InetAddress addr, int localPort) {
		return bindOrServerBindSocketEvent(addr, localPort, bindInterceptor);
	}

	@Override
	protected boolean serverBindEvent(InetAddress addr, int localPort) {
		return bindOrServerBindSocketEvent(addr, localPort, serverBindInterceptor);
	}

	// endregion ========================= NETWORK METHODS =========================

	private static boolean connectOrAcceptSocketEvent(InetAddress addr, int port,
		NetworkSecurityInterceptor interceptor) {
		// The host name comes from the name already stored in the address and is not resolved. It
		// can be null even when the address is not null.
		return interceptor.isAllowed(extractHostName(addr), extractIpAddress(addr), port);
	}

	private static boolean bindOrServerBindSocketEvent(InetAddress addr, int port,
		NetworkSecurityInterceptor interceptor) {
		// The two-argument isAllowed passes a null host name, so bind rules can match only on IP
		// and port.
		return interceptor.isAllowed(extractIpAddress(addr), port);
	}

	private static byte[] extractIpAddress(InetAddress addr) {
		// getAddress gives 4 bytes for IPv4 and 16 for IPv6. A null address counts as the wildcard
		// address.
		return addr == null ? SocketConstants.ANY_IP4 : addr.getAddress();
	}

	private static String extractHostName(InetAddress addr) {
		// A null address gives a null name, and so does a failed field read inside
		// InetAddressAccessor.
		return addr == null ? null : InetAddressAccessor.getHostName(addr);
	}
}
