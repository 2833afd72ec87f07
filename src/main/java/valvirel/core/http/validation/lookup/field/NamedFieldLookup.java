/*
 * Maps a lower-cased field name to its UrlBasedLookup and lets that lookup choose the handler for
 * the request URL.
 */
package valvirel.core.http.validation.lookup.field;

import java.util.Map;

import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;

public final class NamedFieldLookup {
	private final Map<String, UrlBasedLookup> handlersForName;
	
	NamedFieldLookup(Map<String, UrlBasedLookup> handlersForName) {
		this.handlersForName = handlersForName;
	}
	
	public ValidationHandler forField(String requestUrl, String fieldName) {
		UrlBasedLookup lookup = handlersForName.get(fieldName.toLowerCase());
		// An unknown field name gives null, and the URL lookup may also return null.
		if(lookup == null) {
			return null;
		}
		return lookup.forUri(requestUrl);
	}
}
