/*
 * Supplies the socket rules; a null result makes every socket check pass.
 */
package valvirel.core.network;

import valvirel.core.armr.socket.ArmrSocketRuleStorage;

public interface SocketRuleStorageProvider {
	ArmrSocketRuleStorage getRuleStorage();
}
