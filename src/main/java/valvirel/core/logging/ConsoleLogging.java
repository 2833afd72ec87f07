package valvirel.core.logging;

import valvirel.core.agent.config.OptionKey;
import valvirel.core.ai.logging.Logging;

/**
 * Adds option-aware warning and debug output to the base Logging methods.
 */
public interface ConsoleLogging extends Logging {

    /**
     * Issued using the ConsoleLogger.warning mechanism
     *
     * @param option to be displayed as warning
     * @param message to be displayed as a generic warning
     */
    void warning(OptionKey<?,?> option, String message);

    /**
     * Debug output for the given option.
     *
     * @param option
     * @param message to be displayed as debug
     */
    void debug(OptionKey<?,?> option, String message);

}
