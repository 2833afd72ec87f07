/*
 * Builds option keys whose values live in ReloadableValue holders. The static factories pair a
 * typed OptionDefinition with a new key, and createDefaultValue and parse wrap each result
 * together with its source.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

/**
 * An option key whose value can be reloaded after startup.
 *
 * @param <T> generic type of the option key
 */
final class ReloadableOptionKey<T> extends OptionKey<T, ReloadableValue<T>>
{
	static ReloadableOptionKey<String> reloadableString(String propertyKey, String defaultValue)
	{
		return new ReloadableOptionKey<>(OptionDefinition.string(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<Integer> reloadableInteger(String propertyKey, Integer defaultValue)
	{
		return new ReloadableOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<Boolean> reloadableBool(String propertyKey, Boolean defaultValue)
	{
		return new ReloadableOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<String[]> reloadableStringArray(String propertyKey, FlagFeature feature, String[] defaultValue)
	{
		return new ReloadableOptionKey<>(OptionDefinition.stringArray(propertyKey, defaultValue));
	}

	private ReloadableOptionKey(OptionDefinition<T> optionDefinition)
	{
		super(optionDefinition);
	}

	@Override
	ReloadableValue<T> createDefaultValue()
	{
		// Each call makes a new holder, so listeners registered on one holder are not present on
		// another.
		return ReloadableValue.make(this.getShortKey(), OptionSource.DEFAULT, optionDefinition.createDefaultValue());
	}

	@Override
	ReloadableValue<T> parse(OptionSource optionSource, String strValue)
	{
		T parsedValue = optionDefinition.parse(strValue);
		// A rejected value still keeps the given source, not DEFAULT. For example,
		// reloadableInteger("n", 5) parsing "abc" yields 5 tagged with that source.
		return ReloadableValue.make(this.getShortKey(), optionSource, parsedValue == null ? optionDefinition.createDefaultValue() : parsedValue);
	}
}
