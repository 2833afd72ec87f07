/*
 * Base class for option keys: it wraps an OptionDefinition for the key name and parsing, and each
 * subclass picks the holder type OV_T that defaults and parsed values are wrapped in.
 */
package valvirel.core.agent.config;

public abstract class OptionKey<T, OV_T>
{
	protected final OptionDefinition<T> optionDefinition;

	protected OptionKey(OptionDefinition<T> optionDefinition)
	{
		this.optionDefinition = optionDefinition;
	}

	public String getShortKey()
	{
		return optionDefinition.getShortKey();
	}

	OptionDefinition<T> getOptionDefinition()
	{
		return optionDefinition;
	}

	abstract OV_T createDefaultValue();

	abstract OV_T parse(OptionSource optionSource, String strValue);
}
