package oceanic.log4j;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A layout that writes the rendered message of each event on a line of its own, behind the syslog
 * header the event carries, without the level that log4j's SimpleLayout puts in front of it.
 */
public class SimpleLayoutNoLevel extends Layout {

    @Override
    public String format(LoggingEvent event) {
        // Events without this property are written as the message alone.
        String header = event.getProperty("Syslog Header");
        return (header == null ? "" : header) + event.getRenderedMessage() + LINE_SEP;
    }

    @Override
    public boolean ignoresThrowable() {
        // TRUE tells log4j that this layout leaves the throwable out, so the appender writes the
        // stack trace itself.
        return true;
    }

    /**
     * The layout has no options.
     */
    @Override
    public void activateOptions() {
    }
}
