/*
 * Holds the one AgentInterfaceSpi that callers ask for capabilities. Installs go through a lock,
 * while getCapability reads the volatile provider without it. setFallbackSpi installs its provider
 * only when none is set yet, whereas setSpi reports a repeat to SingletonGuard and then replaces
 * whatever is there.
 */
package valvirel.core.ai;

import valvirel.core.SingletonGuard;
import valvirel.core.logging.BuiltInSelfTest;

public final class AgentInterface
{
	private static final Object lock = new Object();
	private static volatile AgentInterfaceSpi provider = null;
	private static boolean isFallback = false;

	public static void setSpi(AgentInterfaceSpi spi)
	{
		synchronized(lock)
		{
			if (provider != null)
			{
				SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface after it was already set");
			}

			provider = spi;
			isFallback = false;
		}
	}

	public static boolean hasSpiInstalled()
	{
		return provider != null;
	}

	public static void setFallbackSpi(AgentInterfaceSpi spi)
	{
		synchronized(lock)
		{
			if (provider == null)
			{
				provider = spi;
			}
			else if (isFallback)
			{
				SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface backup after it was already set");
			}
		}
	}

	public static <T> T getCapability(Capability<T> capability)
	{
		// The provider is read once into a local so the null check and the call use the same
		// instance.
		AgentInterfaceSpi spi = provider;

		if (spi == null)
		{
			SingletonGuard.onNeverInitialized(BuiltInSelfTest.CLASSLOADING, "AgentInterface");
		}

		return spi.getCapability(capability);
	}

	public static <T> T getCapability(Capability<T> capability, T defaultValue)
	{
		T value = getCapability(capability);

		// A null from the provider, for example for an optional capability with no implementation,
		// returns defaultValue instead.
		if (value != null)
		{
			return value;
		}
		else
		{
			return defaultValue;
		}
	}
}
