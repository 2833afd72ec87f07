/*
 * Decides whether a redirect target counts as an open-redirect attack. A location is examined only
 * when it is non-blank and tainted, and only when the current rule storage holds open-redirect
 * rules. Its host is then extracted, carrying over the taint of the matching part of the URL, and
 * used to look up a rule. The redirect is reported only when the host points away from this
 * server, carries one of the rule's taint sources and, if subdomains are excluded, lies under a
 * different root domain; it is refused unless the rule allows or only detects.
 */
package valvirel.core.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.OpenRedirectRuleWrapper;
import valvirel.core.armr.http.OpenRedirectStorage;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

public class RedirectBackend {

	/**
	 * Schemes for which a host is searched for by hand when URI parsing gives none; matched
	 * ignoring case.
	 */
	private static final String[] DANGEROUS_PREFIXES = new String[] { "http:", "https:" };

	public static final boolean ATTACK = true;
	public static final boolean NO_ATTACK = false;

	private final HttpRuleService httpRuleService;
	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;

	RedirectBackend(HttpRuleService httpRuleService, TaintingService taintingService, TaintDataOperations taintDataOps) {
		this.httpRuleService = httpRuleService;
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
	}

	public boolean isRuleEnabled() {
		return isRuleEnabled(getOpenRedirectStorage());
	}

	private boolean isRuleEnabled(OpenRedirectStorage openRedirectStorage) {
		return openRedirectStorage != null && !openRedirectStorage.isEmpty();
	}

	public OpenRedirectStorage getOpenRedirectStorage() {
		HttpRuleStorage httpStorage = httpRuleService.getHttpRuleStorage();
		if (httpStorage == null) {
			return null;
		}
		return httpStorage.getOpenRedirectStorage();
	}

	boolean isRedirectAttack(String redirectLocation, String localIpAddress, String localName, String serverName) {
		if (StringUtils.isBlank(redirectLocation) || !taintingService.isTainted(redirectLocation)) {
			return NO_ATTACK;
		}

		OpenRedirectStorage openRedirectStorage = getOpenRedirectStorage();

		if (!isRuleEnabled(openRedirectStorage)) {
			return NO_ATTACK;
		}

		String redirectHost = getHostName(redirectLocation, serverName);
		OpenRedirectRuleWrapper openRedirectRuleWrapper = openRedirectStorage.getRuleWrapper(redirectHost);
		if (openRedirectRuleWrapper == null) {
			return NO_ATTACK;
		}

		if (checkExternalRedirectAttack(openRedirectRuleWrapper, redirectHost, localIpAddress, serverName)) {
			openRedirectRuleWrapper.logEvent(redirectLocation, taintingService.getTaintData(redirectHost), localIpAddress, localName, serverName);
			// Every match is logged, but the result is an attack, and so a refused redirect, only
			// when the rule is not in an allowing or detect-only mode.
			return !openRedirectRuleWrapper.isAllowedOrDetect();
		}

		return NO_ATTACK;
	}

	private boolean checkExternalRedirectAttack(OpenRedirectRuleWrapper openRedirectRuleWrapper, String redirectHost, String localIpAddress, String serverName) {
		// Redirects to the server's own name, compared ignoring case, or to its local IP address
		// are never treated as external.
		if (redirectHost.equalsIgnoreCase(serverName) || redirectHost.equals(localIpAddress)) {
			return NO_ATTACK;
		}

		if (!TaintDataUtils.hasAnyOfTaintSouces(taintingService.getTaintData(redirectHost), openRedirectRuleWrapper.getTaintSources())) {
			return NO_ATTACK;
		}

		if (openRedirectRuleWrapper.shouldExcludeSubdomains()) {
			// With subdomains excluded, a host sharing the server's root domain, as NetworkUtils
			// judges it, is not an attack.
			return !NetworkUtils.isSameRootDomain(serverName, redirectHost);
		}

		return true;
	}

	protected String getHostName(String redirectLocation, String defaultHostname) {

		String hostname = null;
		try {
			hostname = new URI(redirectLocation).getHost();
		} catch (URISyntaxException e) {
			// ignore
		}

		if (hostname == null) {
			String dangerousPrefix = dangerousPrefixMatchInRedirectLocation(redirectLocation);
			if (dangerousPrefix != null) {
				int indexOfFirstLetterOrDigit = StringUtils.indexOfFirstLetterOrDigit(redirectLocation, dangerousPrefix.length());
				if (indexOfFirstLetterOrDigit > -1) {
					int indexOfHostname = indexOfFirstLetterOrDigit;
					int indexOfPercent = redirectLocation.indexOf('%', dangerousPrefix.length());
					if (indexOfPercent > -1) {
						indexOfHostname = Math.min(indexOfFirstLetterOrDigit,  indexOfPercent);
					}
					hostname = redirectLocation.substring(indexOfHostname);
				}
			}
		}

		if (hostname != null) {
			return propagateURLTaintDataToHost(redirectLocation, hostname);
		} else {
			// With no host at all the server name is returned, which checkExternalRedirectAttack
			// then treats as local.
			return defaultHostname;
		}
	}

	private static String dangerousPrefixMatchInRedirectLocation(String redirectLocation) {
		for (String dangerousPrefix : DANGEROUS_PREFIXES) {
			if (redirectLocation.regionMatches(true, 0, dangerousPrefix, 0, dangerousPrefix.length())) {
				return dangerousPrefix;
			}
		}

		return null;
	}

	private String propagateURLTaintDataToHost(String url, String host) {
		int hostStart = url.indexOf(host);
		if (hostStart < 0) {
			return host;
		}

		TaintData[] urlTaintData = taintingService.getTaintData(url);
		int hostEnd = hostStart + host.length();
		if (TaintDataUtils.isTainted(urlTaintData, hostStart, hostEnd)
				&& taintDataOps.requiresSlice(urlTaintData, hostStart, hostEnd))
		{
			return taintingService.newTaintedString(host, taintDataOps.slice(urlTaintData, hostStart, hostEnd));
		}

		return host;
	}

}
