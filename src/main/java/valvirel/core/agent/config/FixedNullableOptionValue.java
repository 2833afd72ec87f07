/*
 * Extends the fixed source-and-value pair with the definition default, which make wraps up
 * alongside the value and source.
 */
package valvirel.core.agent.config;

public class FixedNullableOptionValue<V> extends FixedOptionValue<V> {
	static <T> FixedNullableOptionValue<T> make(String propertyKey, T defaultValue, OptionSource optionSource, T value) {
		return new FixedNullableOptionValue<>(propertyKey, defaultValue, new SourceAndValue<>(optionSource, value));
	}

    /**
     * Set once at construction, independent of the current value.
     */
    private final V defaultValue;

    private FixedNullableOptionValue(String propertyKey, V defaultValue, SourceAndValue<V> sourceAndValue) {
		super(propertyKey, sourceAndValue);
		this.defaultValue = defaultValue;
	}

    public V getDefaultValue() {
		return defaultValue;
	}

}
