package valvirel.core.agent.config;

import java.util.EnumSet;

public enum OptionSource
{
	/** Default value for if the option has no value from any source */
	DEFAULT,

	/** Option supplied by a Portal */
	PORTAL,

	/** Option supplied by key=value in a -DWaratekProperties=file */
	WARATEK_PROPERTY
	{
		// Full names from this source take the form "com.waratek.<shortKey>".
		private static final String WARATEK_PREFIX = "com.waratek.";

		@Override
		public String fullAttributeName(final String propertyShortKey)
		{
			return WARATEK_PREFIX + propertyShortKey;
		}

		@Override
		boolean isAgentOption(String attributeName)
		{
			return attributeName.startsWith(WARATEK_PREFIX);
		}
	},

	/** Option supplied by key=value in a -DOceanicProperties=file */
	OCEANIC
	{
		private static final String OCEANIC_PREFIX = "oceanic.";

		@Override
		public String fullAttributeName(final String propertyShortKey)
		{
			return OCEANIC_PREFIX + propertyShortKey;
		}

		@Override
		boolean isAgentOption(String attributeName)
		{
			return attributeName.startsWith(OCEANIC_PREFIX);
		}
	};

	public static EnumSet<OptionSource> AGENT_STARTUP_OPTIONS;

	static
	{
		// Sources that read prefixed key=value properties files when the agent starts; DEFAULT and
		// PORTAL are left out.
		AGENT_STARTUP_OPTIONS = EnumSet.of(WARATEK_PROPERTY, OCEANIC);
	}

	/**
	 * DEFAULT and PORTAL use the bare short key with no prefix.
	 */
	public String fullAttributeName(final String propertyShortKey)
	{
		return propertyShortKey;
	}

	/**
	 * Without a prefix every attribute name counts as an agent option.
	 */
	boolean isAgentOption(String attributeName)
	{
		return true;
	}
}
