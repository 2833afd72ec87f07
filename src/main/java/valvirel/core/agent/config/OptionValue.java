package valvirel.core.agent.config;

/**
 * The value of an agent option together with the source it came from
 *
 * @param <T> type of the option value
 */
public abstract class OptionValue<T>
{
	private final String propertyKey;

	OptionValue(final String propertyKey)
	{
		this.propertyKey = propertyKey;
	}

	protected abstract SourceAndValue<T> getSourceAndValue();

	/**
	 * The full property name (e.g. with source-specific prefix) for display to the user.
	 *
	 * @return gets the full property name
	 */
	public final String getFullPropertyName()
	{
		// Reads the holder once per call, so on a reloadable value two separate getters may see
		// different reloads.
		return getSourceAndValue().optionSource.fullAttributeName(propertyKey);
	}

	/**
	 * Gets the resolved value of the option key
	 *
	 * @return the value
	 */
	public final T getValue()
	{
		return getSourceAndValue().value;
	}

	/**
	 * Gets the source of the option value
	 *
	 * @return the option source
	 */
	public final OptionSource getSource()
	{
		return getSourceAndValue().optionSource;
	}
}
