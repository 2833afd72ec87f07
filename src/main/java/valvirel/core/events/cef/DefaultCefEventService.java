package valvirel.core.events.cef;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import valvirel.core.events.ConcurrentDateFormat;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.RemoteEventLogger;

public final class DefaultCefEventService implements CefEventService {

    /**
     * This vendor is written into every CEF header.
     */
    private static final String                      DEVICE_VENDOR          = "ARMR";
    private static final int                         SYSLOG_FACILITY_PART   = 8;
    private static final ConcurrentDateFormat        SYSLOG_DATE_FORMATTER  = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final ConcurrentDateFormat        CEF_DATE_FORMATTER     = new ConcurrentDateFormat("MMM dd yyyy HH:mm:ss.SSS Z", Locale.US);
    private final static int                         DEFAULT_BUFFER_SIZE    = 500;
    private static final int                         SYSLOG_FORMAT_VERSION  = 1;

    private final RemoteEventLogger                  remotePeer;
    private final FileSystemLogger                   fileSystemLogger;
    private final String                             processId;
    private final String                             hostName;
    private final CefRedaction                       cefRedaction;

    /**
     * Create a new instance of a CEF event forwarder in order to send CEF events to the CEF service.
     *
     * @param remotePeer
     *            Peer that delivers the CEF events to the remote service.
     * @param fileSystemLogger
     *            Logger that writes the syslog formatted events.
     * @param processId
     *            unique id for the process that runs the agent
     * @param hostName
     *            hostname
     * @param cefRedaction
     *            options for redacting extensions
     */
    public DefaultCefEventService(RemoteEventLogger remotePeer,
                                  FileSystemLogger fileSystemLogger,
                                  String processId,
                                  String hostName,
                                  CefRedaction cefRedaction) {
        this.remotePeer = remotePeer;
        this.fileSystemLogger = fileSystemLogger;
        this.processId = processId;
        // A null host name is written as "-", the syslog nil value, so the prefix never contains
        // "null".
        this.hostName = hostName == null ? "-" : hostName;
        this.cefRedaction = cefRedaction;
    }

    /**
     * Submit a CEF event to the CEF service.
     *
     * @param event
     *            event to process
     * @param isHighFrequency
     *            whether the event should only be written to the file system log and not be sent to the remote peer
     */
    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency){
        // 1. Create a CEF formatted event message
        String message = createCefMessage(event);

        // 1a. High frequency events are not sent to the remote peer
        if (!isHighFrequency) {
            // 2. Send message to the remote peer.
            remotePeer.log(message, event);
        }

        // 3. Format syslog prefix and log message.
        int syslogProirity = getSyslogPriority(event.getSeverity());
        // The file log always receives the event, whatever the high-frequency flag.
        fileSystemLogger.log(createSyslogPrefix(syslogProirity), message);
    }

    /**
     * Generate a Syslog prefix according to RFC5424. Note that the structured-data part is empty and STRUCTURED-DATA must be
     * encoded as the NILVALUE (i.e., the character '-').
     *
     * @param priority
     *            Syslog-style priority. Priority value is calculated by first multiplying the Facility number by 8 and then adding
     *            the numerical value of the Severity. For example, a kernel message (Facility=0) with a Severity of Emergency
     *            (Severity=0) would have a Priority value of 0. ALso, a "local4" message (Facility=20) with a Severity of
     *            "Notice" (Severity=5) would have a Priority value of 165. In the PRI part of a syslog message, these values
     *            would be placed between the angle brackets as &lt;0&gt; and &lt;165&gt; respectively. The only time a value
     *            will have a single digit is the number 0. Otherwise, all PRI values are three digits.
     * @return Syslog prefix
     */
    private String createSyslogPrefix(int priority) {
        // The priority is precomputed, and the version 1 follows '>' directly. For example: <14>1
        // .
        StringBuilder stringBuilder = new StringBuilder(80).append('<')
                                                           .append(priority)
                                                           .append('>')
                                                           .append(SYSLOG_FORMAT_VERSION)
                                                           .append(' ');
        appendSyslogFormattedDate(stringBuilder, new Date());
        // The prefix ends in a space so the CEF message follows directly after the empty
        // structured-data field.
        return stringBuilder.append(' ').append(hostName).append(' ') // Host name
                            .append("java").append(' ') // App name
                            .append(processId).append(' ') // Process ID
                            .append('-').append(' ') // Message ID
                            .append('-').append(' ') // Sturctured data
                            .toString();
    }

    // According to RFC5424:
    // - TIME-SECFRAC should not exceed six digits (microseconds)
    // - TIME-OFFSET hour must not exceed two digits, minute two digits
    // - TIME-SECFRAC and TIME-OFFSET are optional (although SHOULD be supported)
    // - TIME-OFFSET should only be 'Z' if in UTC (GMT)
    static void appendSyslogFormattedDate(StringBuilder stringBuilder, Date now) {
        // Searches are restricted to positions after this offset so that text already in the
        // builder is not rewritten.
        final int offset = stringBuilder.length();
        int index;
        // SYSLOG_DATE_FORMATTER formats the offset without a colon, e.g. 1996-12-19T16:39:57.123-0300
        stringBuilder.append(SYSLOG_DATE_FORMATTER.format(now));

        // This check must come before the '+'/'-' branch, since a UTC offset also contains a sign.
        if ((index = stringBuilder.lastIndexOf("+0000")) > offset || (index = stringBuilder.lastIndexOf("-0000")) > offset) {
            // Change "+0000" or "-0000" to "Z"
            stringBuilder.replace(index, index + 5, "Z");
        } else if ((index = stringBuilder.lastIndexOf("+")) > offset || (index = stringBuilder.lastIndexOf("-")) > offset) {
            // Change +XXXX to +XX:XX
            stringBuilder.insert(index + 3, ":");
        }
    }

    /**
     * Create a CEF formatted log message. The generated string will contain a pipe-delimited list of headers (e.g., CEF version
     * and event information) and a space-separated list of extensions.
     *
     * Headers: uses header fields defined in {@link CefEvent} instance for the pipe-delimited information.
     *
     * Extensions: the event-triggered time (unless redacted) followed by the extensions of the {@link CefEvent}.
     *
     * Pre-condition: all header entries must be non-null.
     *
     * @return a CEF formatted log message.
     */
    private String createCefMessage(CefEvent event) {
        StringBuilder builder = new StringBuilder(DEFAULT_BUFFER_SIZE);

        writeCefMessage(builder, event);

        return builder.toString();
    }

    private void writeCefMessage(StringBuilder builder, CefEvent event) {

        // Header
        builder.append("CEF:0|").append(DEVICE_VENDOR).append('|');
        writeCEFHeader(builder, event.getDeviceProduct());
        writeCEFHeader(builder, event.getDeviceVersion());
        writeCEFHeader(builder, event.getDeviceEventClassId());
        // Both the type name and the severity label go in the header, which ends up with seven
        // pipe-separated fields.
        writeCEFHeader(builder, event.getCefEventType().getName());
        writeCEFHeader(builder, event.getSeverity().getLabel());

        // Extensions
        {

            // The delimiter keeps the first extension unprefixed, whether or not rt is emitted.
            String delim = "";

            // The rt timestamp is added here rather than stored in the event map, so it is checked
            // against this service's own redaction.
            if (cefRedaction.isAllowed(Extensions.EVENT_TRIGGERED_TIME)) {
                String eventTriggeredTimeExtension = CEF_DATE_FORMATTER.format(new Date(event.getEventTimestamp()));
                writeCEFExt(builder, Extensions.EVENT_TRIGGERED_TIME, eventTriggeredTimeExtension);

                delim = " ";
            }

            for (Map.Entry<String, String> ext : event.getExtensions().entrySet()) {
                builder.append(delim);
                writeCEFExt(builder, ext.getKey(), ext.getValue());

                delim = " ";
            }
        }
    }

    private static void writeCEFHeader(StringBuilder builder, String value) {
        for (int i = 0; i < value.length(); i++) {
            char chr = value.charAt(i);
            // Only backslash and pipe are escaped in header fields. A null field throws.
            if (chr == '\\' || chr == '|') {
                builder.append('\\');
            }
            builder.append(chr);
        }

        builder.append('|');
    }

    private static void writeCEFExt(StringBuilder builder, String name, String value) {
        writeCEFExtName(builder, name);
        builder.append('=');
        writeCEFExtValue(builder, value);
    }

    /**
     * Escape and clean extension name
     *
     * @param name
     */
    private static void writeCEFExtName(StringBuilder builder, String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Whitespace is dropped from names because CEF separates extensions with spaces.
            if (!Character.isWhitespace(c)) {
                if (c == '\\' || c == '=') {
                    builder.append('\\');
                }

                builder.append(c);
            }
        }
    }

    /**
     * Escape value by looking for special characters:
     *
     * <ul>
     * <li>If the value contains a backslash or an equals sign, add an extra backslash before it.
     * <li>If the value should contain a newline character, replace it with `\n` characters and escape the backslash.
     * <li>If the value should contain a carriage return character, replace it with `\r` characters and escape the backslash.
     * </ul>
     *
     * @param value
     */
    private static void writeCEFExtValue(StringBuilder builder, String value) {
        // Spaces are not escaped here, and a null value would throw, although addExtension already
        // drops nulls.
        for (int i = 0; i < value.length(); i++) {
            char chr = value.charAt(i);
            switch (chr) {
            case '\n':
                builder.append('\\');
                builder.append('n');
                break;
            case '\r':
                builder.append('\\');
                builder.append('r');
                break;
            case '\\':
            case '=':
                builder.append('\\');
                builder.append(chr);
                break;
            default:
                builder.append(chr);
                break;
            }
        }
    }

    /**
     * Map severity to the syslog priority value
     *
     * @param severity value to map
     * @return {@literal int} corresponding syslog priority value
     */
    private static int getSyslogPriority(CefSeverity severity) {
        // These are syslog priorities with facility 1 (user): 8 + severity. For example, LOW gives
        // 8 + 6 = 14 (informational) and VERY_HIGH gives 8 + 1 = 9 (alert).
        switch (severity) {
            case LOW:
                return 14;
            case MEDIUM:
                return 12;
            case HIGH:
                return 10;
            case VERY_HIGH:
                return 9;
            case UNKNOWN:
                return 13;
            default:
                throw new IllegalArgumentException("unsupported severity " + severity.getLabel());
        }
    }
}
