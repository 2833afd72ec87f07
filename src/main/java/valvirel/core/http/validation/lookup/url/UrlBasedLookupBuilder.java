/*
 * Sorts each added action by its UrlTarget into the any-URL builder, a per-URL builder or a
 * per-wildcard builder, each a ValidationHandlerBuilder. build creates the any-URL handler first
 * and passes it into the creation of every per-URL and per-wildcard handler. Wildcards keep the
 * order in which they were first added, and UrlBasedLookup tries them in that order.
 */
package valvirel.core.http.validation.lookup.url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.handler.ValidationHandlerBuilder;

/**
 * Builds {@link UrlBasedLookup}s.
 */
public final class UrlBasedLookupBuilder {
	private Map<String, ValidationHandlerBuilder> specificUriBuilders = new HashMap<>();
	private ValidationHandlerBuilder allUrisBuilder = new ValidationHandlerBuilder();
	private List<WildcardEntry> wildcardBuilders = new ArrayList<>();
	
	public void add(UrlTarget urlTarget, ValidationAction action, PredicatesAndLogging predicateAndLogging) {
		// ANY is detected by identity, so only UrlTarget.ANY takes this branch. A target made with
		// url(null) has both fields null, falls to the wildcard branch, and getWildcard throws
		// IllegalStateException there.
		if(urlTarget.isAny()) {
			allUrisBuilder.addAction(action, predicateAndLogging);
		} else if(urlTarget.isUrl()) {
			summonSpecificUriBuilder(urlTarget.getUrl()).addAction(action, predicateAndLogging);
		} else {
			UrlWildcard wildcard = urlTarget.getWildcard();
			WildcardEntry entry = getWildcardEntryFor(wildcard);
			entry.builder.addAction(action, predicateAndLogging);
		}
	}
	
	/**
	 * Get-or-create keyed by the exact URL string, so repeated adds for one URL collect in one
	 * builder.
	 */
	private ValidationHandlerBuilder summonSpecificUriBuilder(String url) {
		ValidationHandlerBuilder builder = specificUriBuilders.get(url);
		if(builder != null) {
			return builder;
		}
		builder = new ValidationHandlerBuilder();
		specificUriBuilders.put(url, builder);
		return builder;
	}
	
	public UrlBasedLookup build() {
		// This is left null when no any-URL action was added. That null is then passed to each
		// createHandler call and stored as the lookup's fallback.
		ValidationHandler allUrlHandler = allUrisBuilder.isEmpty() ? null : allUrisBuilder.createHandler();
		Map<String, ValidationHandler> specificUriHandlers = new HashMap<>();
		for(Entry<String, ValidationHandlerBuilder> entry : specificUriBuilders.entrySet()) {
			specificUriHandlers.put(entry.getKey(), entry.getValue().createHandler(allUrlHandler));
		}
		List<UrlBasedLookup.WildcardEntry> wildcardHandlers = new ArrayList<>(wildcardBuilders.size());
		for(WildcardEntry wildcardBuilder : wildcardBuilders) {
			ValidationHandler handlerForWildcard = wildcardBuilder.builder.createHandler(allUrlHandler);
			wildcardHandlers.add(new UrlBasedLookup.WildcardEntry(wildcardBuilder.wildcard, handlerForWildcard));
		}
		
		return new UrlBasedLookup(specificUriHandlers, allUrlHandler, wildcardHandlers);
	}
	
	public boolean isEmpty() {
		return specificUriBuilders.isEmpty() && wildcardBuilders.isEmpty() && allUrisBuilder.isEmpty();
	}
	
	/**
	 * Returns the wildcard entry stored for the input {@code wildcard}.
	 * If none did exist, a new entry is created.
	 */
	private WildcardEntry getWildcardEntryFor(UrlWildcard wildcard) {
		// Equal wildcards, with the same type and pattern, reuse one entry, and the list keeps
		// first-added order.
		for(WildcardEntry entry : wildcardBuilders) {
			if(entry.wildcard.equals(wildcard)) {
				return entry;
			}
		}
		WildcardEntry entry = new WildcardEntry(wildcard);
		wildcardBuilders.add(entry);
		return entry;
	}
	
	/**
	 * A target has one of three shapes: ANY with both fields null, a plain URL, or a UrlWildcard.
	 * Each getter throws IllegalStateException when the target does not hold the shape it asks
	 * for.
	 */
	public static final class UrlTarget {
		private final String url;
		private final UrlWildcard wildcard;
		
		public static final UrlTarget ANY = new UrlTarget(null, null);
		
		private UrlTarget(String url, UrlWildcard wildcard) {
			this.url = url;
			this.wildcard = wildcard;
		}
		
		public static UrlTarget url(String target) {
			return new UrlTarget(target, null);
		}
		
		public static UrlTarget wildcard(UrlWildcard wildcard) {
			return new UrlTarget(null, wildcard);
		}
		
		boolean isAny() {
			return ANY == this;
		}
		
		boolean isUrl() {
			return url != null;
		}
		
		boolean isWildcard() {
			return wildcard != null;
		}
		
		String getUrl() {
			if(!isUrl()) {
				throw new IllegalStateException("URL Target is not a simple URL");
			}
			return url;
		}
		
		UrlWildcard getWildcard() {
			if(!isWildcard()) {
				throw new IllegalStateException("URL Target is not a wildcard");
			}
			return wildcard;
		}
		
	}
	
	private static final class WildcardEntry {
		final UrlWildcard wildcard;
		final ValidationHandlerBuilder builder = new ValidationHandlerBuilder();
		
		public WildcardEntry(UrlWildcard wildcard) {
			this.wildcard = wildcard;
		}
	}
}
