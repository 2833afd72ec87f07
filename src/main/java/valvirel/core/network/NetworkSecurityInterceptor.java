package valvirel.core.network;

import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.BootCheck;

/**
 * Checks one kind of socket operation against the current socket rules. Each instance is bound to
 * a single rule type.
 */
final class NetworkSecurityInterceptor {
	private final SocketRuleType ruleType;
	private final SocketRuleStorageProvider ruleStorageProvider;
	private final BootCheck bootCheck;

	static NetworkSecurityInterceptor forRuleType(SocketRuleType ruleType,
		SocketRuleStorageProvider ruleStorageProvider, BootCheck bootCheck) {
		return new NetworkSecurityInterceptor(ruleType, ruleStorageProvider, bootCheck);
	}

	private NetworkSecurityInterceptor(SocketRuleType ruleType, SocketRuleStorageProvider ruleStorageProvider,
		BootCheck bootCheck) {
		this.ruleType = ruleType;
		this.ruleStorageProvider = ruleStorageProvider;
		this.bootCheck = bootCheck;
	}

	/**
	 * Permits <b>socket</b> operations if either the system is not booted yet, or no socket rule storage is
	 * provided. Otherwise, checks the operation against the socket rules.
	 */
	boolean isAllowed(byte[] ipAddress, int port) {
		return isAllowed(null, ipAddress, port);
	}

	/**
	 * Permits <b>socket</b> operations if either the system is not booted yet, or no socket rule storage is
	 * provided. Otherwise, checks the operation against the socket rules.
	 */
	boolean isAllowed(String hostName, byte[] ipAddress, int port) {
		if (bootCheck.isNotBooted()) { // not booted yet: allow everything
			return true;
		}
		// The storage is fetched on each call, so a storage installed or replaced later applies
		// from the next check on.
		ArmrSocketRuleStorage socketRuleStorage = ruleStorageProvider.getRuleStorage();
		if (socketRuleStorage == null) { // no socket rule storage: allow everything
			return true;
		}
		return socketRuleStorage.checkAccess(ruleType, hostName, ipAddress, port);
	}
}
