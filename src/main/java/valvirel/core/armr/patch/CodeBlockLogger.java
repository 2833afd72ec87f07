/*
 * Holds one process-wide logger for debugging ARMR patches, chosen by configure. The no-op NOOP is
 * used unless debug mode is on and at least one of the compilation, execution or error options is
 * set. The active logger checks its own flag for each event and writes through VMLog in the ARMR
 * category, printing compiled source with numbered lines. instance() is meant to be called after
 * configure; otherwise the environment self-test reports a failure.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrLocation;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ThrowableUtils;

public abstract class CodeBlockLogger
{
	/**
	 * Ignores every event; used when logging is disabled.
	 */
	public static final CodeBlockLogger NOOP = new CodeBlockLogger()
	{
		@Override
		void showCompilation(String function, ArmrLocation patchLocation, String sourceCode)
		{}

		@Override
		void showCodeExecution(CodeImpl patchImpl)
		{}

		@Override
		void showPatchError(Throwable error)
		{}

		@Override
		void showPatchError(CharSequence error)
		{}}
	;

	public static final class Configuration
	{
		final boolean
			isDebug,
			shouldShowCompilation,
			shouldShowExecution,
			shouldShowErrors;
		/**
		 * Kept alongside the boolean so the compilation listing can name the option's full
		 * property name.
		 */
		final OptionValue<Boolean> showCompilationOptionValue;

		public static Configuration configure(boolean isDebug, AgentOptions options)
		{
			return new Configuration
			(
				isDebug,
				options.get(DebugOptionsAgentConfig.SHOW_PATCH_COMPILATION),
				options.get(DebugOptionsAgentConfig.SHOW_PATCH_EXECUTION).getValue(),
				options.get(DebugOptionsAgentConfig.SHOW_PATCH_ERRORS).getValue()
			);
		}

		public Configuration(boolean isDebug_, OptionValue<Boolean> showCompilation, boolean showExecution, boolean showErrors)
		{
			isDebug = isDebug_;
			showCompilationOptionValue = showCompilation;
			// The compilation flag is read once here and kept as a plain boolean.
			shouldShowCompilation = showCompilation.getValue();
			shouldShowExecution = showExecution;
			shouldShowErrors = showErrors;

		}

		private boolean isEnabled()
		{
			// Without debug mode, all three flags are ignored and makeInstance returns NOOP.
			return isDebug && (shouldShowCompilation || shouldShowExecution || shouldShowErrors);
		}
	}

	public static void configure(Configuration configuration)
	{
		// Replaces any earlier logger; code already holding the old reference keeps using it.
		instance = makeInstance(configuration);
	}

	abstract void showCompilation(String function, ArmrLocation patchLocation, String sourceCode);

	abstract void showCodeExecution(CodeImpl patchImpl);

	abstract void showPatchError(Throwable error);

	abstract void showPatchError(CharSequence error);

	private static CodeBlockLogger instance = null;

	public static CodeBlockLogger instance()
	{
		// A missing configure call is reported as an environment self-test failure.
		if (instance == null)
			BuiltInSelfTest.ENVIRONMENT.fail("CodeBlockLogger is not configured");
		return instance;
	}

	private static CodeBlockLogger makeInstance(final Configuration configuration)
	{
		if (!configuration.isEnabled())
			return NOOP;

		return new CodeBlockLogger()
		{
			private final LogCategory LOG_CATEGORY = LogCategory.ARMR;

			@Override
			void showCompilation(String function, ArmrLocation patchLocation, String sourceCode)
			{
				if (configuration.shouldShowCompilation)
				{
					VMLog.info(LOG_CATEGORY, sourceCodeMessage(configuration.showCompilationOptionValue, function, patchLocation, sourceCode));
				}
			}

			@Override
			void showCodeExecution(CodeImpl patchImpl)
			{
				if (configuration.shouldShowExecution)
				{
					// Names the rule and its function, both taken from the patch's rule.
					VMLog.info(LOG_CATEGORY, "executing patch '" + patchImpl.patchRule.getRuleName() + "' for " + patchImpl.patchRule.getFunction().getFunctionName());
				}
			}

			@Override
			void showPatchError(Throwable error)
			{
				if (configuration.shouldShowErrors)
				{
					// Puts the exception class name before the formatted throwable.
					VMLog.error(LOG_CATEGORY, "ARMR patch failed with " + error.getClass().getName() + '\n' + ThrowableUtils.toString(error));
				}
			}

			@Override
			void showPatchError(CharSequence error)
			{
				if (configuration.shouldShowErrors)
				{
					VMLog.error(LOG_CATEGORY, error.toString());
				}
			}
		};
	}

	static String sourceCodeMessage(OptionValue<Boolean> showCompilationOptionValue, String function, ArmrLocation patchLocation, String sourceCode)
	{
		final StringBuilder buffer = new StringBuilder();
		buffer.append("Oceanic debug (")
			.append(showCompilationOptionValue.getFullPropertyName())
			.append("):\n");
		addLinePrefixNA(buffer);
		buffer.append("function(\"").append(function).append("\")\n");
		addLinePrefixNA(buffer);
		buffer.append(patchLocation).append("\n");
		int lineNumber = 0;
		for (String line : sourceCode.split("\n"))
		{
			lineNumber++;
			addLinePrefix(buffer, lineNumber);
			buffer.append(line).append('\n');
		}
		return buffer.toString();
	}

	static void addLinePrefix(StringBuilder buffer, int lineNumber)
	{
		buffer.append("[").append(String.format("%3d", lineNumber)).append("] ");
	}

	private static void addLinePrefixNA(StringBuilder buffer)
	{
		// Five spaces take the place of a line number on the function and location lines.
		buffer.append("     ");
	}
}
