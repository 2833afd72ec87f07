/*
 * Keeps one on/off flag per agent module, with each enum constant starting enabled. configure
 * stores the workaround flag and, when the option lists any names, switches those modules off and
 * logs a table of every module's state. TAINT overrides isEnabled so that the stored workaround
 * flag also turns it off.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.config.FlagValueType;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.logging.ConsoleLogger;

public enum SecureModules
{
	TAINT
	{
		@Override
		public boolean isEnabled()
		{
			// With enabled true and the workaround flag true this gives false; both operands are
			// plain booleans, so & yields the same value as &&.
			return enabled & !enableRenserverWorkaround;
		}
	},
	DESERIAL,
	DNS,
	FILE,
	INVOKE_HOOKS,
	LATEST_USER_DEFINED_LOADER_HOOKS,
	LOAD_CLASS_HOOKS,
	NETWORK,
	NIO,
	METHOD_HOOKS,
	PATCHING_HOOKS,
	PATH_TRAVERSAL,
	REFLECT,
	SERVLET,
	SPRING_BOOT_APIPROTECT,
	SQL,
	UNCATCHABLETHROWABLE_HOOKS;

	protected static boolean enableRenserverWorkaround;
	protected boolean enabled = true;

	public static void configure(FixedOptionValue<String[]> modulesToDisable, boolean enableRenserverWorkaround)
	{
		SecureModules.enableRenserverWorkaround = enableRenserverWorkaround;

		String[] modules = modulesToDisable.getValue();

		// An empty list leaves every module enabled and logs no table, though the workaround flag
		// above is still stored.
		if (modules.length > 0)
		{
			disable(modules, modulesToDisable.getFullPropertyName());
			showSettings();
		}
	}

	private static void disable(String[] modules, String optionKeyFullPropertyName)
	{
		for (String moduleName : modules)
		{
			// ALL switches every module off and returns at once, so later names are neither
			// checked nor warned about.
			if ("ALL".equals(moduleName))
			{
				for (SecureModules module : SecureModules.values())
				{
					module.enabled = false;
				}
				return;
			}
			else
			{
				try
				{
					// valueOf matches exact constant names, so sql or Sql is reported as invalid
					// rather than disabling SQL.
					SecureModules.valueOf(moduleName).enabled = false;
				}
				catch (IllegalArgumentException invalid)
				{
					ConsoleLogger.getInstance().warning(
						Messages.invalidModule(moduleName, optionKeyFullPropertyName));
				}
			}
		}
	}

	private final static void showSettings()
	{
		OptionsTableBuffer tableBuffer = new OptionsTableBuffer(
			UserOptionsAgentConfig.DISABLE_MODULES.getShortKey() + " Flags");

		for (SecureModules module : values())
		{
			String command = module.toString().toLowerCase();
			String value = String.valueOf(module.enabled);

			tableBuffer.addOptionTableInfo(FlagValueType.BOOLEAN, command, value,
				"trampolines,hooks");
		}

		tableBuffer.logInfo();
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
