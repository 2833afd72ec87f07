/*
 * Collects formatted option rows and then logs them under a title through the console logger. Rows
 * are added with addOptionTableInfo and printed in insertion order by logInfo.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.ConsoleLogging;

public class OptionsTableBuffer
{
    /**
     * The type is right-aligned in 9 columns, and the name and value are left-aligned in 41 and 17
     * columns. Longer text is not cut, and each row ends with the platform line separator.
     */
    private static final String OPTION_TABLE_FORMAT_STRING = "%9s %-41s = %-17s {%s} %n";
    private final String tableName;
    private final ArrayList<String> lines = new ArrayList<>();

    public OptionsTableBuffer(String tableName)
    {
        this.tableName = tableName;
    }

    public void addOptionTableInfo(FlagValueType valueType, String optionName, String optionValue, String description)
    {
        // A new Formatter for each row writes into its own buffer, so toString yields only this
        // row.
        lines.add(new Formatter().format(OPTION_TABLE_FORMAT_STRING, valueType.toString(), optionName, optionValue, description).toString());
    }


    public void logInfo()
    {
        final ConsoleLogging logger = ConsoleLogger.getInstance();
        logger.info(Messages.optionsTableFullTitle(tableName));
        for (String line : lines)
        {
            logger.info(line);
        }

    }
}
