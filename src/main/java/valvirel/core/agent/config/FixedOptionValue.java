/*
 * Holds one option's source-and-value pair, fixed at construction.
 */
package valvirel.core.agent.config;

public class FixedOptionValue<V> extends OptionValue<V> {
	public static <T> FixedOptionValue<T> make(String propertyKey, OptionSource optionSource, T value) {
		return new FixedOptionValue<>(propertyKey, new SourceAndValue<>(optionSource, value));
	}

    private final SourceAndValue<V> sourceAndValue;

	protected FixedOptionValue(String propertyKey, SourceAndValue<V> sourceAndValue) {
		super(propertyKey);
		this.sourceAndValue = sourceAndValue;
	}

    @Override
	protected SourceAndValue<V> getSourceAndValue() {
		// Returns the same pair on every call, unlike reloadable values that change replaces.
		return sourceAndValue;
	}
}
