/*
 * Picks the validation handler for one request URL from exact-URL handlers, wildcard handlers and
 * a single handler for any URL.
 */
package valvirel.core.http.validation.lookup.url;

import java.util.List;
import java.util.Map;

import valvirel.core.http.validation.handler.ValidationHandler;

public final class UrlBasedLookup {
	private final Map<String, ValidationHandler> specificUriHandlers;
	/**
	 * Null when no any-URL action was added.
	 */
	private final ValidationHandler allUrisHandlers;
	private final List<WildcardEntry> wildcardEntries;
	
	UrlBasedLookup(Map<String, ValidationHandler> specificUriHandlers, ValidationHandler allUrisHandlers, List<WildcardEntry> wildcardEntries) {
		this.specificUriHandlers = specificUriHandlers;
		this.allUrisHandlers = allUrisHandlers;
		this.wildcardEntries = wildcardEntries;
	}
	
	public ValidationHandler forUri(String url) {
		// An exact match wins first. Then wildcards are tried in list order and the first match is
		// used. The any-URL handler, which may be null, is the last resort.
		ValidationHandler specificHandler = specificUriHandlers.get(url);
		if(specificHandler != null) {
			return specificHandler;
		}
		for(WildcardEntry wildcardEntry : wildcardEntries) {
			if(wildcardEntry.wildcard.matches(url)) {
				return wildcardEntry.handler;
			}
		}
		return allUrisHandlers;
	}
	
	static final class WildcardEntry {
		final UrlWildcard wildcard;
		final ValidationHandler handler;
		
		public WildcardEntry(UrlWildcard wildcard, ValidationHandler handler) {
			this.wildcard = wildcard;
			this.handler = handler;
		}
	}
}
