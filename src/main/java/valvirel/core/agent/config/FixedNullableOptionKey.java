/*
 * Builds integer or boolean option keys whose values keep the definition default next to the
 * current value. The parsed result is stored even when null, with no fallback to the default.
 */
package valvirel.core.agent.config;

public final class FixedNullableOptionKey<T> extends OptionKey<T, FixedNullableOptionValue<T>> {
	static FixedNullableOptionKey<Integer> fixedNullableInteger(String propertyKey, Integer defaultValue) {
		return new FixedNullableOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
	}

	static FixedNullableOptionKey<Boolean> fixedNullableBool(String propertyKey, Boolean defaultValue) {
		return new FixedNullableOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
	}

    private FixedNullableOptionKey(OptionDefinition<T> optionDefinition) {
		super(optionDefinition);
	}

	@Override
	FixedNullableOptionValue<T> createDefaultValue() {
		// The default fills both the default slot and the current value, with source DEFAULT.
		return FixedNullableOptionValue.make(
				getShortKey(),
				this.optionDefinition.createDefaultValue(),
				OptionSource.DEFAULT,
				this.optionDefinition.createDefaultValue());
	}

	@Override
	FixedNullableOptionValue<T> parse(OptionSource optionSource, String strValue) {
		// If the definition's parse returns null, the value stays null while getDefaultValue still
		// reports the default.
		return FixedNullableOptionValue.make(
				getShortKey(),
				this.optionDefinition.createDefaultValue(),
				optionSource,
				optionDefinition.parse(strValue));
	}
}
