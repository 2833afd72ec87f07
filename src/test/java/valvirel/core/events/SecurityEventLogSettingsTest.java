/*
 * Tests two parts of event logging. One is a logger that sends each event to syslog appenders over
 * TCP and UDP. The other is LogConfig.chooseLogConfig, which turns agent options into a file or
 * syslog configuration, or returns null. The options helper builds AgentOptions from setting
 * pairs, each under the agent's property prefix, the way agent startup does.
 */
package valvirel.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;

/**
 * The settings of the event file and of syslog, and the two syslog transports.
 */
class SecurityEventLogSettingsTest {

    /**
     * A fixed header given to the logger with the event body; received text is compared with it
     * character for character.
     */
    private static final String HEADER = "<14>1 2024-01-01T00:00:00.000Z host java 1 - - ";

    @TempDir
    Path dir;

    @Test
    void syslogOverTcpSendsALinePerEventAndOverUdpSplitsLongEvents() throws Exception {
        // A body this long cannot fit in one datagram of at most 1024 bytes, so the UDP appender
        // must split it, while TCP sends it whole.
        String longEvent = "CEF:0|" + "x".repeat(2500);
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Log4J.SplitHeaderMessageLogger logger = new Log4J.SplitHeaderMessageLogger(Logger.getLogger(getClass().getName()));
            logger.addAppender(new NoHeadersSyslogAppender("tcp:127.0.0.1:" + tcp.getLocalPort()));
            logger.addAppender(new NoHeadersSyslogAppender("127.0.0.1:" + udp.getLocalPort()));

            logger.log(HEADER, longEvent);

            // The appender connected during the log call; the backlog of 1 holds that connection
            // until it is accepted here.
            tcp.setSoTimeout(10_000);
            try (Socket connection = tcp.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                assertEquals(HEADER + longEvent, lines.readLine());
            }
            udp.setSoTimeout(10_000);
            StringBuilder received = new StringBuilder();
            // The 2500-character body plus header needs three packets, each starting with the
            // header and ending in a newline.
            for (int packets = 0; packets < 3; packets++) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                assertTrue(packet.getLength() <= 1024 && text.startsWith(HEADER) && text.endsWith("\n"), text);
                received.append(text, HEADER.length(), text.length() - 1);
            }
            // Pieces of a split event carry a six-dot marker where they join; it is removed before
            // comparing with the original body.
            assertEquals(longEvent, received.toString().replace("......", ""));
        }
    }

    @Test
    void invalidSettingsTurnFileAndSyslogLoggingOff() {
        String file = dir.resolve("events.log").toString();
        // Each row holds name and value pairs: remote mode without a host or with a plain
        // host:port, a host without remote mode, a port past 65535, a udp: prefix, a missing port,
        // an unknown mode, a directory as the file, daily rotation with a size limit, an
        // unparsable size and a negative index.
        String[][] invalid = {
                {"log.mode", "REMOTE"},
                {"log.mode", "REMOTE", "log.host", "127.0.0.1:514"},
                {"log.host", "127.0.0.1:514"},
                {"log.mode", "BOTH", "log.host", "127.0.0.1:65536"},
                {"log.mode", "BOTH", "log.host", "udp:127.0.0.1:514"},
                {"log.mode", "BOTH", "log.host", "127.0.0.1"},
                {"log.mode", "SOME"},
                {"log.file", dir.toString()},
                {"log.file.rotatedaily", "true", "log.file.maxsize", "5MB"},
                {"log.file.maxsize", "five"},
                {"log.file.maxindex", "-1"}};
        for (String[] settings : invalid) {
            assertNull(LogConfig.chooseLogConfig(options(file, settings)), String.join(" ", settings));
        }
        // With no file and no syslog settings the result is null as well.
        assertNull(LogConfig.chooseLogConfig(options(null)));

        assertEquals(LogMode.REMOTE, LogConfig.chooseLogConfig(options(null, "log.mode", "REMOTE", "log.host", "tcp:127.0.0.1:514")).getLogMode());
        LogConfig relative = LogConfig.chooseLogConfig(options("events.log", "log.file.rotatedaily", "true"));
        // A relative file name is resolved against USER_DIR.
        assertEquals(new File(AgentInitializationSteps.USER_DIR, "events.log").getPath(), relative.getFileName());
        assertTrue(relative.getRotateDaily());
    }

    private static AgentOptions options(String file, String... settings) {
        Map<String, String> properties = new HashMap<>();
        if (file != null) {
            properties.put("oceanic.log.file", file);
        }
        // settings holds name and value pairs, so i steps by two; an odd count would fail on
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            properties.put("oceanic." + settings[i], settings[i + 1]);
        }
        return AgentInitializationSteps.getAgentOptions(properties, OptionSource.AGENT_STARTUP_OPTIONS);
    }
}
