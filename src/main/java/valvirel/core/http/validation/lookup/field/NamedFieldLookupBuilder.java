/*
 * Collects validation actions per field name into one UrlBasedLookupBuilder per lower-cased name,
 * then turns them into a NamedFieldLookup. Names that differ only in case share one builder, which
 * matches the lower-casing NamedFieldLookup does at lookup time. Each build call makes a fresh map
 * from the current builders.
 */
package valvirel.core.http.validation.lookup.field;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder.UrlTarget;

public class NamedFieldLookupBuilder {
	private final Map<String, UrlBasedLookupBuilder> buildersForName = new HashMap<>();
	
	public void add(UrlTarget urlTarget, String fieldName, ValidationAction action, PredicatesAndLogging predicateAndLogging) {
		// For example, "Email" and "EMAIL" both land under "email", which is the key forField will
		// look up.
		UrlBasedLookupBuilder builder = summon(fieldName.toLowerCase());
		builder.add(urlTarget, action, predicateAndLogging);
	}
	
	public NamedFieldLookup build() {
		Map<String, UrlBasedLookup> handlersForName = new HashMap<>();
		for(Entry<String, UrlBasedLookupBuilder> entry : buildersForName.entrySet()) {
			handlersForName.put(entry.getKey(), entry.getValue().build());
		}
		return new NamedFieldLookup(handlersForName);
	}
	
	public boolean isEmpty() {
		return buildersForName.isEmpty();	
	}
	
	/**
	 * Get-or-create: the first add for a name stores a new builder, and later adds reuse it.
	 */
	private UrlBasedLookupBuilder summon(String fieldName) {
		UrlBasedLookupBuilder existingBuilder = buildersForName.get(fieldName);
		if(existingBuilder != null) {
			return existingBuilder;
		}
		UrlBasedLookupBuilder newBuilder = new UrlBasedLookupBuilder();
		buildersForName.put(fieldName, newBuilder);
		return newBuilder;
	}
}
