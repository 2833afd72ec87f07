package valvirel.core.agent.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An option value which can be replaced at runtime, notifying registered listeners.
 *
 */
public class ReloadableValue<V> extends OptionValue<V>
{
	/** the current config value */
	private volatile SourceAndValue<V> currentValue;

	static <T> ReloadableValue<T> make(String propertyKey, OptionSource optionSource, T value)
	{
		return new ReloadableValue<>(propertyKey, new SourceAndValue<>(optionSource, value));
	}

	/**
	 * Copy-on-write lets listeners be added while a reload is iterating the list without a
	 * ConcurrentModificationException.
	 */
	private List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private ReloadableValue(String propertyKey, SourceAndValue<V> initialValue)
	{
		super(propertyKey);
		this.currentValue = initialValue;
	}

	@Override
	protected SourceAndValue<V> getSourceAndValue()
	{
		return currentValue;
	}

	/**
	 * Method to specify the action to be executed when a reloadable value has been changed.
	 * This method can be called multiple times to register multiple actions.
	 *
	 * @param listener to be triggered on config reload
	 */
	public void onReloadedOptionValue(Runnable listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * The new value is published through the volatile field before listeners run, so each listener
	 * reads the reloaded value. A listener that throws stops the ones after it.
	 */
	void setOptionValue(SourceAndValue<V> reloadedValue)
	{
		currentValue = reloadedValue;
		notifyListeners();
	}

	private void notifyListeners()
	{
		for (Runnable listener : listeners)
		{
			listener.run();
		}
	}
}
