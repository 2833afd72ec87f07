package valvirel.core.apip.armr.handler;

import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;

/**
 * Application facing interface and implementation of ARMR operation handler.
 * <p>
 * Verifies whether action associated with specific operation is allowed or prohibited.
 *
 */
public class ApipOperationHandler<P> {
	private final OperationHandler<P> untaintedHandler;
	private final TaintOperationHandler<P> taintedHandler;

	ApipOperationHandler(final OperationHandler<P> untaintedHandler, final TaintOperationHandler<P> taintedHandler) {
		this.untaintedHandler = untaintedHandler;
		this.taintedHandler = taintedHandler;
	}

	/**
	 * Checks whether the operation with the supplied payload is allowed.
	 * @param payload payload of the operation subjected to validation
	 * @return whether this operation is allowed or prohibited
	 */
	public boolean checkAccess(final P payload) {
		return checkAccess(payload, ArmrRuleEventExtensionContainer.EMPTY);
	}

	/**
	 * Checks whether the operation with the supplied payload is allowed.
	 * @param payload payload of the operation subjected to validation
	 * @param cefExtensions CEF extension container to be filled with informations produced by this handler
	 * @return whether this operation is allowed or prohibited
	 */
	public boolean checkAccess(final P payload, final ArmrRuleEventExtensionContainer cefExtensions) {
		// The tainted handler decides first: ALLOW and PROTECT are final, and any other result
		// falls through to the untainted handler.
		if (taintedHandler != null) {
			switch(taintedHandler.checkAccess(payload, cefExtensions)) {
			case ALLOW:
				return true;
			case PROTECT:
				return false;
			default:
				break;
			}
		}
		// With no untainted rule, the operation is allowed.
		if (untaintedHandler == null) {
			return true;
		}
		return untaintedHandler.checkAccess(payload, cefExtensions);
	}
}
