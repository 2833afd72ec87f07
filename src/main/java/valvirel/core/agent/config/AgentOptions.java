/*
 * Resolves a collection of supported agent options against supplied property strings and keeps one
 * value per key. It also records which supplied entries were deprecated, wrapped in double quotes,
 * or not recognized at all. create feeds every descriptor through a Builder, which picks a value
 * for each key from the option sources in turn. It then scans every supplied property for
 * unrecognized names and rejects repeated short keys. Callers read values by key object through
 * get. Reloadable keys can later be re-read through change, and reportProblems prints the three
 * problem maps.
 */
package valvirel.core.agent.config;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import valvirel.core.Messages;

public final class AgentOptions {
	private static final String DOUBLE_QUOTE = "\"";

	private final Map<OptionKey<?, ?>, Object> allValues;
	private final Map<String,String> deprecatedOptions;
	private final Map<String,String> unrecognizedOptions;
	private final Map<String,String> doubleQuotedFlags;

	public static AgentOptions create(Collection<OptionDescriptor> supportedOptions, Map<String, String> agentProperties, EnumSet<OptionSource> optionSources) {
		Builder builder = new Builder(optionSources);
		
		for(OptionDescriptor supportedOption : supportedOptions) {
			builder.addOption(supportedOption, agentProperties);
		}

		// This runs only after every descriptor has been added, because collectUnrecognized tests
		// against supportedKeys, which addOption fills.
		for(Map.Entry<?, ?> suppliedProperty : agentProperties.entrySet()) {
			builder.collectUnrecognized((String) suppliedProperty.getKey(), (String) suppliedProperty.getValue());
		}

		Map<OptionKey<?, ?>, Object> values = builder.values;
		// Values are keyed by object identity, so two distinct key objects sharing a short key
		// both survive in the map and are caught here by name. The same key object listed twice
		// just replaces its own entry.
		String duplicate = checkForDuplicates(values.keySet());
		if (duplicate != null) {
			throw new IllegalArgumentException("duplicate key " + duplicate);
		}

		// Only the three problem maps are wrapped read-only. Their TreeMap order makes reports
		// come out sorted by property name.
		return new AgentOptions(
				values,
				Collections.unmodifiableMap(builder.deprecatedOptions),
				Collections.unmodifiableMap(builder.unrecognizedOptions),
				Collections.unmodifiableMap(builder.doubleQuotedFlags));
	}

	public static void reportProblems(AgentOptions options) {
		reportProblems(options, System.err);
	}

	private AgentOptions(
			Map<OptionKey<?, ?>, Object> allValues,
			Map<String,String> deprecatedOptions,
			Map<String,String> unrecognizedOptions,
			Map<String,String> doubleQuotedFlags) {
		this.allValues = allValues;
		this.unrecognizedOptions = unrecognizedOptions;
		this.deprecatedOptions = deprecatedOptions;
		this.doubleQuotedFlags = doubleQuotedFlags;
	}

	/**
	 * Only reloadable keys are touched, and only this one source's property is consulted, unlike
	 * create, which tries every source in turn.
	 */
	void change(Map<String,String> properties, OptionSource optionSource) {
		for (OptionKey<?,?> key : allValues.keySet()) {
			if (key instanceof ReloadableOptionKey) {
				change( (ReloadableOptionKey<?>) key, properties, optionSource);
			}
		}
	}

	private <T> void change(ReloadableOptionKey<T> key, Map<String,String> properties, OptionSource optionSource) {
		ReloadableValue<T> rv = get(key);
		String propValue = properties.get( optionSource.fullAttributeName(key.optionDefinition.getShortKey()) );
		// An absent property resets the value to the definition default with source DEFAULT, so a
		// reload that drops a property undoes an earlier change.
		if (propValue == null) {
			rv.setOptionValue(new SourceAndValue<>(OptionSource.DEFAULT, key.optionDefinition.createDefaultValue()));
		}
		else {
			// The parsed result is stored as is, without the null-to-default fallback that
			// FixedOptionKey.parse applies.
			rv.setOptionValue(new SourceAndValue<>(optionSource, key.optionDefinition.parse(propValue)));
		}
	}

	public Map<String,String> getUnrecognizedOptions() {
		return unrecognizedOptions;
	}

	public Map<String,String> getDeprecatedOptions() {
		return deprecatedOptions;
	}

	public Map<String,String> getDoubleQuotedFlags() {
		return doubleQuotedFlags;
	}

	/**
	 * The unchecked cast holds only because each entry was stored by that same key's
	 * createDefaultValue or parse. A key object not passed to create yields null.
	 */
	public <T, VALUE> VALUE get(OptionKey<T, VALUE> key) {
		return (VALUE) allValues.get(key);
	}

	/**
	 * Returns the first repeated short key met in the set's iteration order, or null when all are
	 * distinct.
	 */
	private static String checkForDuplicates(Set<OptionKey<?, ?>> optionKeys) {
		Set<String> keys = new HashSet<>();
		for (OptionKey<?, ?> option : optionKeys) {
			String shortKey = option.getShortKey();
			if(keys.contains(shortKey)) {
				return shortKey;
			}
			keys.add(option.getShortKey());
		}
		return null;
	}

	/**
	 * Output order is unrecognized flags, then double-quoted flags, then deprecated flags.
	 */
	private static void reportProblems(AgentOptions options, PrintStream stream) {
		for (Map.Entry<String,String> unrecognized : options.getUnrecognizedOptions().entrySet()) {
			stream.println( Messages.unrecognizedFlag(unrecognized.getKey(), unrecognized.getValue() ) );
		}
		for (Map.Entry<String,String> doubleQuoted : options.getDoubleQuotedFlags().entrySet()) {
			stream.println( Messages.doubleQuotedFlag(doubleQuoted.getKey() ) );
		}

		for (Map.Entry<String,String> deprecated : options.getDeprecatedOptions().entrySet()) {
			stream.println( Messages.deprecatedFlag(deprecated.getKey(), deprecated.getValue() ) );
		}
	}

	private static class Builder {
		private final EnumSet<OptionSource> optionSources;
		/**
		 * Identity-keyed, so get must be called with the very key instance that was registered.
		 */
		final Map<OptionKey<?, ?>, Object> values = new IdentityHashMap<>();

		final Map<String,String> deprecatedOptions = new TreeMap<>();
		final Map<String,String> unrecognizedOptions = new TreeMap<>();
		final Map<String,String> doubleQuotedFlags = new TreeMap<>();
		/**
		 * Holds the full property name under every source for every supported key.
		 */
		private final Set<String> supportedKeys = new HashSet<>();

		Builder(EnumSet<OptionSource> optionSources) {
			this.optionSources = optionSources;
		}

		void addOption(OptionDescriptor supportedOption, Map<String, String> agentProperties) {
			OptionKey<?, ?> key = supportedOption.getOptionKey();
			// Names are registered for all sources, not just the winning one. A property set under
			// a later source is therefore never reported as unrecognized, even when an earlier
			// source's value wins.
			for(OptionSource optionSource : optionSources) {
				String property = optionSource.fullAttributeName(key.getShortKey());
				supportedKeys.add(property);
			}
			String property = null;
			String userSuppliedValue = null;
			OptionSource source = null;
			// the first source that supplies a value wins
			for(OptionSource optionSource : optionSources) {
				source = optionSource;
				property = optionSource.fullAttributeName(key.getShortKey());
				userSuppliedValue = agentProperties.get(property);
				if(userSuppliedValue != null) {
					break;
				}
			}
			// With no supplying source, or an empty source set, the key gets its default and is
			// never reported as deprecated or double-quoted.
			if(userSuppliedValue == null) {
				values.put(key, key.createDefaultValue());
				return;
			}
			if (supportedOption.isDeprecated()) {
				deprecatedOptions.put(property, userSuppliedValue);
			}
			// A quote at either end is enough to flag the value, for example "on" or on". The
			// value is still parsed unchanged.
			if (userSuppliedValue.startsWith(DOUBLE_QUOTE) || userSuppliedValue.endsWith(DOUBLE_QUOTE)) {
				doubleQuotedFlags.put(property, userSuppliedValue);
			}
			// parse is given the winning source so the stored value records where it came from.
			values.put(key, key.parse(source, userSuppliedValue));
		}

		void collectUnrecognized(String key, String value) {
			if (supportedKeys.contains(key)) {
				return;
			}
			unrecognizedOptions.put(key, value);
		}
	}
}
