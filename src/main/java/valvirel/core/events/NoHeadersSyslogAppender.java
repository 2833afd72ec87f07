package valvirel.core.events;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.helpers.SyslogWriter;
import oceanic.log4j.helpers.TCPSyslogWriter;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * This is a derivative of {@link SyslogAppender} that allows an independent choice between
 * TCP and UDP transport for Syslog. A host starting with "tcp:" selects TCP, anything else UDP.
 * Output is written without a layout; UDP messages are split to fit into 1024 bytes.
 */
class NoHeadersSyslogAppender extends SyslogAppender {
    /**
     * Writes go through a QuietWriter, which hands write failures to the appender's error handler
     * instead of throwing them to the logging caller.
     */
    private final QuietWriter qw;
    private final  boolean isUDP;
    /**
     * Upper limit in bytes for one UDP line, counting header, message and the trailing newline.
     */
    private static final int MAX_MESSAGE_SIZE = 1024;

    /**
     * A host starting with "tcp:" selects TCP and anything else UDP; the full host string, prefix
     * included, goes to the writer and to setSyslogHost.
     */
    NoHeadersSyslogAppender(final String host) {

        Writer writer;
        if (host.startsWith("tcp:")) {
            writer = new TCPSyslogWriter(host);
            isUDP = false;
        }
        else {
            writer = new SyslogWriter(host);
            isUDP = true;
        }
        // Uses the errorHandler inherited from the appender, which must already be set at this
        // point in construction.
        this.qw = new QuietWriter(writer, errorHandler);
        this.setSyslogHost(host);
    }

    /**
     * The stock appender opens a UDP writer of its own for the host, which takes no "tcp:"
     * prefix; lines over TCP only go through the writer made in the constructor.
     */
    @Override
    public void setSyslogHost(final String syslogHost) {
        if (isUDP) {
            super.setSyslogHost(syslogHost);
        }
    }

    @Override
    public void close() {

        // Returns early on a second call so the writer is closed only once.
        if (this.closed) return;

        this.closed = true;

        try {
            this.qw.close();
        } catch (final IOException ioe) {
            VMLog.error(LogCategory.LOGGING, "unable to close Syslog appender writer");
            VMLog.error(LogCategory.LOGGING, ioe);
        }
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void append(final LoggingEvent loggingEvent) {
        // Events arriving after close are dropped without a write.
        if (this.closed) return;

        // The header comes from an event property and is written as is, with no layout applied.
        final String header = loggingEvent.getProperty("Syslog Header");
        final String message = String.valueOf(loggingEvent.getMessage());
        if (isUDP)
        {
            // Only UDP output is split; TCP writes the whole line however long it is.
            splitPacket(header, message);
        }
        else {
            qw.write(header + message + "\n");
        }
    }

    /**
     * Writes the line if it fits in MAX_MESSAGE_SIZE bytes; otherwise cuts the message, marks each
     * side of the cut with "..." and recurses on both halves. Sizes use the platform default
     * charset. Example: with a 100-byte header the budget is 1024 - 100 - 4 = 920, so the first
     * packet is 100 + 920 + "..." + "\n" = 1024 bytes, and the rest is split again.
     */
    private void splitPacket(final String header, final String message)
    {
        int headerSize = header.getBytes().length;
        int messageSize = message.getBytes().length;
        if (headerSize + messageSize <= MAX_MESSAGE_SIZE)
        {
            qw.write(header + message + "\n");
        }
        else
        {
            // split into several packets by cutting the message and passing to split method again
            final int budget = MAX_MESSAGE_SIZE - headerSize - 4;
            // cut by bytes so that multi-byte characters still fit
            int cutpoint = Math.min(budget, message.length());
            while (cutpoint > 1 && message.substring(0, cutpoint).getBytes().length > budget) cutpoint--;
            // The "..." marks that the message continues in the next packet.
            splitPacket(header, message.substring(0, cutpoint) + "...");
            splitPacket(header,"..." + message.substring(cutpoint));
        }
    }

}
