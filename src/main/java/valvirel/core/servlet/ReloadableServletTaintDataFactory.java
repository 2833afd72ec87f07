/*
 * Creates taint data through a delegate factory chosen by a reloadable flag, rebuilding the
 * delegate each time the flag is reloaded.
 */
package valvirel.core.servlet;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;

public class ReloadableServletTaintDataFactory extends TaintDataFactory {

	/**
	 * Volatile so that threads calling create see a delegate swapped in by a reload.
	 */
	private volatile TaintDataFactory impl;

	public ReloadableServletTaintDataFactory(final ReloadableValue<Boolean> shouldReduceTaintMetadata) {
		makeImpl(shouldReduceTaintMetadata.getValue());

		shouldReduceTaintMetadata.onReloadedOptionValue(new Runnable() {

			@Override
			public void run() {
				makeImpl(shouldReduceTaintMetadata.getValue());
			}

		});
	}

	private void makeImpl(Boolean shouldReduceTaintMetadata) {
		this.impl = shouldReduceTaintMetadata ? createFactoryForDisabledMetadata() : new ServletTaintDataFactory();
	}

	@Override
	public TaintData create(TaintSource taintSource) {
		return impl.create(taintSource);
	}

}
