/*
 * Abstract yes/no test over values of type T, labelled by a description fixed when a subclass
 * constructs it.
 */
package valvirel.core.http.validation.predicate;

public abstract class Predicate<T> {
	private final String description;
	protected Predicate(final String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public abstract boolean accepts(final T value);
}
