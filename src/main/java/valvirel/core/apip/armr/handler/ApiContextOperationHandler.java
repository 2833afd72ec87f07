/*
 * Wraps an operation handler so that its check runs only when the URI of the current servlet
 * request passes an API context filter. Any other request is allowed without consulting the
 * wrapped handler.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.servlet.ServletServiceEvent;

final class ApiContextOperationHandler<P> extends OperationHandler<P> {
	private final OperationHandler<P> baseHandler;
	private final ApiContextFilter apiContextFilter;

	public ApiContextOperationHandler(final OperationHandler<P> baseHandler, final ApiContextFilter apiContextFilter) {
		this.baseHandler = baseHandler;
		this.apiContextFilter = apiContextFilter;
	}

	@Override
	public boolean checkAccess(final P payload, final ArmrRuleEventExtensionContainer cefExtensions) {
		final ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		// When no servlet event is current, the URL is null, and the filter alone decides whether
		// null is accepted.
		final String currentUrl = currentEvent == null ? null : ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);

		if (apiContextFilter.accepts(currentUrl)) {
			return baseHandler.checkAccess(payload, cefExtensions);
		}
		// Requests outside the filtered API context are never blocked by the wrapped rule.
		return true;
	}
}
