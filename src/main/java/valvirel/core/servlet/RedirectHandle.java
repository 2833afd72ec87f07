/*
 * Applies the open-redirect check to a servlet response. It reads the local address, server name
 * and local name from the current request event and asks RedirectBackend for a verdict. When the
 * verdict is an attack, it answers the response with a 403 error carrying a fixed message.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;

class RedirectHandle {

	private static final int HTTP_ERROR_CODE = 403;
	private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

	private final RedirectBackend attachedBackend;
	private final ServletResponseAccessor servletResponseAccess;

	/**
	 * Builds its own backend from the services; the second constructor takes a ready-made one.
	 */
	RedirectHandle(HttpRuleService httpRuleService, TaintingService taintingService, TaintDataOperations taintDataOps, ServletResponseAccessor servletResponseAccess) {
		this(new RedirectBackend(httpRuleService, taintingService, taintDataOps), servletResponseAccess);
	}

	RedirectHandle(RedirectBackend backend, ServletResponseAccessor servletResponseAccess) {
		this.attachedBackend = backend;
		this.servletResponseAccess = servletResponseAccess;
	}

	public boolean isRuleEnabled() {
		return attachedBackend.isRuleEnabled();
	}

	/**
	 * Returns <code>true</code> if sendError(int, String) was invoked
	 * on the response, <code>false</code> otherwise.
	 */
	boolean isRedirectAttack(Object httpServletResponse, String location) {
		String localIpAddress = getLocalIPAddressFromRequest();
		String serverName = getServerNameFromRequest();
		// With neither a local address nor a server name there is nothing to tell local from
		// external hosts, so the rules are not consulted.
		if (localIpAddress == null && serverName == null) {
			return false;
		}

		String localName = getLocalName();

		if (attachedBackend.isRedirectAttack(location, localIpAddress, localName, serverName)) {
			try {
				// A failure to send the error is ignored, and the call still reports an attack.
				servletResponseAccess.sendError(httpServletResponse, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
			} catch (IOException e) {
				// ignore
			}

			return RedirectBackend.ATTACK;
		}

		return RedirectBackend.NO_ATTACK;
	}

	String getServerNameFromRequest() {
		// Returns null when no metadata is attached to the current event.
		ServletRequestMetadataAttributes requestMetadataAttributes = ServletServiceEvent.getRequestMetadataAttributes(ServletServiceEvent.getCurrentEvent());
		return requestMetadataAttributes == null ? null : requestMetadataAttributes.serverName;
	}

	String getLocalIPAddressFromRequest() {
		return ServletServiceEvent.getCurrentRequestLocalAddress(ServletServiceEvent.getCurrentEvent());
	}

	private String getLocalName() {
		ServletRequestMetadataAttributes requestMetadataAttributes = ServletServiceEvent.getRequestMetadataAttributes(ServletServiceEvent.getCurrentEvent());
		return requestMetadataAttributes == null ? null : requestMetadataAttributes.localName;
	}

}
