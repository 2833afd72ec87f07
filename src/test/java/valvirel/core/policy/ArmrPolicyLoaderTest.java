package valvirel.core.policy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import renlera.api.core.ArmrRuleType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.patch.cg.RapidPatchApplicator;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads policies through the loader into the rule backends the agent builds, and watches the rule
 * and engine events they report.
 */
class ArmrPolicyLoaderTest {

    private static final File EXAMPLE = new File("examples/policy.armr");

    @TempDir
    Path dir;

    private final List<String> ruleEvents = Collections.synchronizedList(new ArrayList<>());
    private final Set<ArmrRuleType> linkedTypes = EnumSet.noneOf(ArmrRuleType.class);
    private final List<Map<String, String>> engineEvents = new ArrayList<>();
    private final StandaloneContextController privileges = new StandaloneContextController();
    private FileProtectionBackend fileBackend;

    private final ArmrRuleEventService ruleEventService = new ArmrRuleEventService() {
        @Override
        public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
            Map<String, String> extensions = event.getSystemExtensions();
            ruleEvents.add(event.getEventType().getName() + " " + event.getArmrRule().getRuleName()
                    + (extensions.containsKey("reason") ? ": " + extensions.get("reason") : ""));
            if (event.getEventType() == CefEventType.LINK_RULE && "success".equals(extensions.get("outcome"))) {
                linkedTypes.add(event.getArmrRule().getRuleType());
            }
        }
    };

    private final SystemEventService systemEventService = new SystemEventService() {
        @Override
        public void processEngineEvent(EngineEvent event) {
            engineEvents.add(event.getExtensions());
        }

        @Override
        public void processSystemEvent(SystemEvent event) {
        }
    };

    /**
     * The library and patch backends keep their rules in static holders; an empty policy unlinks
     * them, so every test starts from no rules.
     */
    @AfterEach
    void loadNoRules() throws Exception {
        load(dir.resolve("none.armr").toFile(), null);
    }

    @Test
    void theExamplePolicyLinksInEveryBackend() throws Exception {
        File policy = dir.resolve("policy.armr").toFile();
        Files.copy(EXAMPLE.toPath(), policy.toPath());
        assertLinksEveryRuleOfTheExample(policy);
    }

    @Test
    void theExamplePolicyLinksInEveryBackendFromAZip() throws Exception {
        File zip = dir.resolve("policy.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("policy.armr"));
            out.write(Files.readAllBytes(EXAMPLE.toPath()));
        }
        assertLinksEveryRuleOfTheExample(zip);
    }

    @Test
    void aFaultyFileIsReportedWhileTheOthersLoad() throws Exception {
        String header = "app(\"a\"):\n  requires(version: 1.0)\n";
        write("good.armr", header + "  process(\"Good shell\"):\n    exec(\"/bin/sh\")\n    detect()\n  endprocess\nendapp\n");
        File bad = write("bad.armr", header + "  process(\"Bad shell\"):\n    exec(\"/bin/sh\")\n    detect()\n  endprocess\n"
                + "  process(\"Bad bash\"):\n    exec(\"/bin/bash\")\n  endprocess\nendapp\n");
        File broken = write("broken.armr", header + "  process(\"Broken shell\")\n");
        write("future.armr", header.replace("1.0", "9.9") + "  process(\"Future shell\"):\n    exec(\"/bin/sh\")\n    detect()\n  endprocess\nendapp\n");

        load(dir.resolve("rules.armr").toFile(), new PolicyDir(dir.toString(), systemEventService));

        List<String> errors = new ArrayList<>();
        for (Map<String, String> event : engineEvents) {
            if ("error loading ARMR mod".equals(event.get("reason"))) {
                errors.add(event.get("file") + " " + event.get("msg"));
            }
        }
        assertEquals(2, errors.size(), errors.toString());
        String badPath = bad.getAbsolutePath();
        String brokenPath = broken.getAbsolutePath();
        assertTrue(errors.contains(badPath + " " + badPath + ":7:3: missing one of the clauses allow, detect, protect in process(\"Bad bash\")"),
                errors.toString());
        assertTrue(errors.contains(brokenPath + " " + brokenPath + ":4:1: expected ':', found end of file"), errors.toString());
        assertTrue(ruleEvents.contains("Load Rule Good shell"), ruleEvents.toString());
        assertTrue(ruleEvents.contains("Link Rule Good shell"), ruleEvents.toString());
        assertTrue(ruleEvents.stream().noneMatch(event -> event.contains("Bad") || event.contains("Broken")), ruleEvents.toString());
        // The reader takes any version; a rule of a version the host does not list is refused when it is applied.
        assertTrue(ruleEvents.contains("Load Rule Future shell"), ruleEvents.toString());
        assertTrue(ruleEvents.stream().anyMatch(event -> event.startsWith("Link Rule Future shell: ")), ruleEvents.toString());
    }

    @Test
    void aCorruptZipIsReportedAndNoRulesApply() throws Exception {
        File zip = write("policy.zip", "PK\u0003\u0004 not a zip");

        load(zip, null);

        assertTrue(engineEvents.get(0).get("msg").startsWith("ARMR zip file " + zip + " has a format error: "), engineEvents.toString());
        assertEquals("No ARMR policy is in effect", engineEvents.get(engineEvents.size() - 1).get("msg"));
        assertTrue(ruleEvents.isEmpty(), ruleEvents.toString());
    }

    @Test
    void changedPolicyFilesAreReloadedWhileWatched() throws Exception {
        String header = "app(\"a\"):\n  requires(version: 1.0)\n";
        File policy = write("rules.armr", header + "  process(\"Old shell\"):\n    exec(\"/bin/sh\")\n    detect()\n  endprocess\nendapp\n");
        File policies = dir.resolve("policies").toFile();
        assertTrue(policies.mkdir());
        ArmrPolicyLoader loader = loader(policy, new PolicyDir(policies.getPath(), systemEventService));
        loader.reloadAndApplyRules();
        PolicyUpdaterService updater = new PolicyUpdaterService(loader, 1);
        updater.start();
        try {
            write("rules.armr", header + "endapp\n");
            assertTrue(policy.setLastModified(policy.lastModified() + 5000));
            write("policies/new.armr", header + "  process(\"New shell\"):\n    exec(\"/bin/bash\")\n    detect()\n  endprocess\nendapp\n");

            for (int wait = 0; wait < 200 && !(ruleEvents.contains("Unlink Rule Old shell") && ruleEvents.contains("Link Rule New shell")); wait++) {
                Thread.sleep(100);
            }
        } finally {
            updater.stop();
        }
        assertTrue(ruleEvents.contains("Unlink Rule Old shell"), ruleEvents.toString());
        assertTrue(ruleEvents.contains("Link Rule New shell"), ruleEvents.toString());
    }

    @Test
    void fileRulesDoNotHoldInsideTheAgentsPrivilegedContext() throws Exception {
        String secret = dir.resolve("secret.txt").toString();
        load(write("rules.armr", "app(\"a\"):\n  requires(version: 1.0)\n  filesystem(\"Secret\"):\n    read(\"" + secret
                + "\")\n    protect()\n  endfilesystem\nendapp\n"), null);

        assertFalse(fileBackend.canReadFrom(secret));
        privileges.startPrivilegedContext();
        try {
            assertTrue(fileBackend.canReadFrom(secret));
        } finally {
            privileges.endPrivilegedContext();
        }
        assertFalse(fileBackend.canReadFrom(secret));
    }

    private void assertLinksEveryRuleOfTheExample(File policy) throws Exception {
        load(policy, null);

        assertTrue(engineEvents.stream().noneMatch(event -> event.containsKey("reason")), engineEvents.toString());
        assertTrue(engineEvents.get(engineEvents.size() - 1).containsValue("New ARMR policy has been applied"), engineEvents.toString());
        assertTrue(ruleEvents.stream().noneMatch(event -> event.contains(": ")), ruleEvents.toString());
        assertTrue(ruleEvents.contains("Load Rule No private keys"), ruleEvents.toString());
        // A patch rule links when the class it patches is loaded.
        Set<ArmrRuleType> expected = EnumSet.complementOf(EnumSet.of(ArmrRuleType.PATCH));
        assertEquals(expected, linkedTypes, ruleEvents.toString());
    }

    private File write(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void load(File policyFile, PolicyDir policyDir) throws Exception {
        loader(policyFile, policyDir).reloadAndApplyRules();
    }

    private ArmrPolicyLoader loader(File policyFile, PolicyDir policyDir) {
        ArmrRuleServices services = new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, ruleEventService);
        Object taint = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TaintSwitch.class, TaintInformationService.class, ClassInformationService.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == Class[].class ? new Class<?>[0] : null);
        TaintSwitch taintSwitch = (TaintSwitch) taint;
        TaintInformationService taintInformation = (TaintInformationService) taint;
        BootCheck notBooted = new BootCheck() {
            @Override
            public boolean isBooted() {
                return false;
            }

            @Override
            public boolean isNotBooted() {
                return true;
            }
        };
        Recompiler recompiler = new Recompiler((ClassInformationService) taint) {
            @Override
            public void reloadAll(Set<Class> toRecompile) {
            }

            @Override
            protected ClassWriterVisitor makeClassWriter(RecompilerClassVisitor recompilerClassVisitor) {
                return null;
            }
        };
        ArmrRules rules = new ArmrRules(
                ArmrCapabilitiesFactory.from(new int[][] { { 1, 0 } }),
                ArmrRuleSupportStrategy.SUPPORT_ALL,
                services,
                systemEventService,
                recompiler,
                JREInfo.getHostInfo(),
                OSInfo.getHostInfo(),
                new DeserialBackend(services, new String[0], new DeserialConfiguration(0)),
                new DNSLookupBackend(services, privileges, taintSwitch, taintInformation),
                fileBackend = new FileProtectionBackend(services, false, systemEventService, taintSwitch, taintInformation, privileges, false),
                new HttpRuleBackend(services, taintSwitch, taintInformation),
                new ProcessRuleBackend(services, false, systemEventService, taintSwitch, taintInformation, false),
                new SanitizationBackend(services),
                new SocketRuleBackend(services, privileges, taintSwitch, taintInformation),
                new SqlBackend(false, services, taintSwitch, taintInformation, TextMatcherBySubstringCaseSensitive.make(new String[0])),
                new RapidPatchApplicator(ruleEventService, patches -> assertEquals(1, patches.size())),
                notBooted,
                getClass().getClassLoader(),
                null,
                null);
        PolicyConfiguration configuration = new PolicyConfiguration(
                FixedOptionValue.make("rules.local", OptionSource.DEFAULT, policyFile.getPath()), false, policyFile, policyDir);
        return new ArmrPolicyLoader(configuration, systemEventService, privileges, rules, false);
    }
}
