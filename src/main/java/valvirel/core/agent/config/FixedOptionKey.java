/*
 * Builds fixed option keys for strings, integers, booleans and string arrays, turning supplied
 * text or nothing into an immutable source-and-value pair.
 */
package valvirel.core.agent.config;

public final class FixedOptionKey<T> extends OptionKey<T, FixedOptionValue<T>> {
	static FixedOptionKey<String> fixedString(String propertyKey, String defaultValue) {
		return new FixedOptionKey<>(OptionDefinition.string(propertyKey, defaultValue));
	}

	static FixedOptionKey<Integer> fixedInteger(String propertyKey, Integer defaultValue) {
		return new FixedOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
	}

	static FixedOptionKey<Boolean> fixedBool(String propertyKey, Boolean defaultValue) {
		return new FixedOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
	}

	static FixedOptionKey<String[]> fixedStringArray(String propertyKey, String[] defaultValue) {
		return new FixedOptionKey<>(OptionDefinition.stringArray(propertyKey, defaultValue));
	}

    private FixedOptionKey(OptionDefinition<T> optionDefinition) {
		super(optionDefinition);
	}

	@Override
	FixedOptionValue<T> createDefaultValue() {
		return FixedOptionValue.make(
				getShortKey(),
				OptionSource.DEFAULT,
				this.optionDefinition.createDefaultValue());
	}

	@Override
	FixedOptionValue<T> parse(OptionSource optionSource, String strValue) {
		// Example: if text such as abc parses to null on an integer key with default 1, the value
		// becomes 1. The source stays the one passed in, not DEFAULT.
		T parsedValue = optionDefinition.parse(strValue);
		// an unparsable value falls back to the default
		return FixedOptionValue.make(
				getShortKey(),
				optionSource,
				parsedValue == null ? optionDefinition.createDefaultValue() : parsedValue);
	}
}
