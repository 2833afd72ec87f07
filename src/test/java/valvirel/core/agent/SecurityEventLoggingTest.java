package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.process.ArmrProcess;
import renlera.core.ArmrEvent;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.AgentInterfaceSpi;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.Capability;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefRedaction;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.DefaultCefEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.utils.ArmrTestPolicy;

/**
 * Security events go through the services the agent builds from its options: to the host, to the
 * event file and to syslog.
 */
class SecurityEventLoggingTest {

    @TempDir
    Path dir;

    /**
     * The rule services set the sink of patch code events.
     */
    @AfterEach
    void removeEventSink() {
        ArmrEvent.setEventSink(null);
    }

    @Test
    void eventsReachTheHostTheFileAndSyslogRedacted() throws Exception {
        List<String> host = new ArrayList<>();
        CefEventListener events = (message, header, extensions) -> host.add(message);
        AgentInterface.setSpi(new AgentInterfaceSpi() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getCapability(Capability<T> capability) {
                return capability == Capabilities.COMMON_EVENTS ? (T) events : null;
            }
        });
        Path file = dir.resolve("logs").resolve("security.log");
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            syslog.setSoTimeout(10_000);
            AgentOptions options = options(Map.of(
                    "oceanic.log.mode", "BOTH",
                    "oceanic.log.file", file.toString(),
                    "oceanic.log.host", "127.0.0.1:" + syslog.getLocalPort(),
                    "oceanic.log.cef.redaction", "rt,procid",
                    "oceanic.log.cef.redaction.pii", "true"));
            CefEventService cefEventService = AgentInitializationSteps.createCefEventService(options, NoopTaintingService.INSTANCE);

            AgentInitializationSteps.createSystemEventService(cefEventService, AgentInitialization.PRODUCT_NAME)
                    .processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.HIGH, "rules of bob@example.com: 12\nnew");

            assertEquals(1, host.size(), host.toString());
            String event = host.get(0);
            assertTrue(event.startsWith("CEF:0|ARMR|" + AgentInitialization.PRODUCT_NAME + "||Engine|Reload Rules|High|msg=rules of ################ ##\\nnew dvchost="), event);
            assertFalse(event.contains("rt=") || event.contains("procid="), event);
            String header = "<10>1 \\d{4}-\\d\\d-\\d\\dT[0-9:.]+(Z|[+-]\\d\\d:\\d\\d) \\S+ java \\d+ - - \\Q" + event + "\\E";
            List<String> lines = Files.readAllLines(file);
            assertEquals(1, lines.size(), lines.toString());
            assertTrue(lines.get(0).matches(header), lines.get(0));

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(line.matches(header + "\n"), line);
        }
    }

    @Test
    void eventsOverTheRuleLimitStillGoToTheLogButNotToTheHost() throws Exception {
        List<String> host = new ArrayList<>();
        List<String> log = new ArrayList<>();
        CefEventService cefEventService = new DefaultCefEventService(
                (message, event) -> host.add(event.getCefEventType().getName() + " " + event.getExtensions().get("msg")),
                new FileSystemLogger() {
                    @Override
                    public void log(String header, String message) {
                        log.add(message);
                    }
                },
                "1", "host", CefRedaction.NO_REDACTION);
        ArmrRuleServices services = AgentInitializationSteps.createArmrServices(
                options(Map.of("oceanic.MaxEventsPerRule", "2", "oceanic.MaxEventsDelay", "60")), cefEventService, SystemEventService.NOOP);
        ProcessRuleBackend backend = new ProcessRuleBackend(services, false, SystemEventService.NOOP,
                NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE, false);
        backend.applyRules(ArmrTestPolicy.rules(ArmrProcess.class,
                "  process(\"No shells\"):\n    exec(\"/bin/sh\")\n    protect(message: \"shell\")\n  endprocess\n"));
        host.clear();
        log.clear();

        for (int i = 0; i < 5; i++) {
            assertFalse(backend.getRuleStorage().checkAccess("/bin/sh", "/bin/sh", new String[] {"/bin/sh"}));
        }

        assertEquals(List.of("Execute Rule shell", "Execute Rule shell",
                "Link Rule Event threshold of 2 events reached, further events of this rule are not sent for 60000 ms"), host);
        assertEquals(6, log.size(), log.toString());
        assertEquals(5, log.stream().filter(event -> event.contains("|Execute Rule|")).count(), log.toString());
    }

    private static AgentOptions options(Map<String, String> properties) {
        return AgentInitializationSteps.getAgentOptions(properties, OptionSource.AGENT_STARTUP_OPTIONS);
    }
}
