/*
 * Formats one option as a fixed-width table row and writes a titled table of such rows to a
 * console logger, one info call per row.
 */
package valvirel.core.agent.config;

import java.util.Collection;
import java.util.Formatter;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;

final class ConfigurationParameter {

	/**
	 * Widths are minimums: the label is right-aligned in 9 characters, and the name and value are
	 * left-aligned in 41 and 17. For example, label "bool" prints as five spaces then bool. Longer
	 * text is not cut.
	 */
	private static final String PARAMETER_FORMAT = "%9s %-41s = %-17s {%s} %n";

	private final String typeLabel;
	private final String name;
	private final String value;
	private final String description;

	ConfigurationParameter(String typeLabel, String name, String value, String description) {
		this.typeLabel = typeLabel;
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String format() {
	    return new Formatter().format(PARAMETER_FORMAT,
	    		getTypeLabel(),
	    		getName(),
	    		getValue(),
	    		getDescription()).toString();
	}

	public static void logConfigurationInfo(ConsoleLogger logger, String title, Collection<ConfigurationParameter> parameters) {
        logger.info(Messages.optionsTableFullTitle(title));
		// Rows follow the collection's iteration order.
		for(ConfigurationParameter parameter : parameters) {
			logger.info(parameter.format());
		}
	}
}
