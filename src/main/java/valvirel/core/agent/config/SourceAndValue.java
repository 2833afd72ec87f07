/*
 * An immutable pair of an option value and the source it came from.
 */
package valvirel.core.agent.config;

class SourceAndValue<V>
{
	final OptionSource optionSource;
	final V value;

	SourceAndValue(OptionSource optionSource, V value)
	{
		this.optionSource = optionSource;
		this.value = value;
	}
}
