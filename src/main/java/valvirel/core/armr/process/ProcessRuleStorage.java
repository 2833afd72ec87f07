/*
 * Checks process launches against process rules by wrapping the executable path and the original
 * command in a payload and delegating to a filesystem-style rule set. Four static adapters tell
 * that rule set where to read a rule's path patterns, which payload field to match, which to
 * taint-check and what to put in events. Each added rule goes to the rule set and also into a
 * local set, and only that set decides emptiness, equality and hash. activate commits the rule set
 * and deactivate clears it.
 */
package valvirel.core.armr.process;

import renlera.api.process.ArmrProcess;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.filesystem.FilesystemRulesWithAPIProtect;
import valvirel.core.armr.filesystem.PathPatternReader;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

public class ProcessRuleStorage implements ArmrStorage<ArmrProcess>, SimpleStorage {

    /**
     * A rule's path patterns are the entries of its process list, converted to a string array.
     */
    private static final PathPatternReader<ArmrProcess> PROCESS_PATHS_READER = new PathPatternReader<ArmrProcess>() {
        @Override
        public String[] getPathPatterns(ArmrProcess rule) {
            return ArmrRuleReader.toStringArray(rule.getProcessList());
        }
    };

    /**
     * Both the default event message and the "path" extension use the executable path, not the
     * original command.
     */
    private static final EventPayloadHandler<ArmrProcess, ProcessPayload> PROCESS_CEF_HANDLER = new EventPayloadHandler<ArmrProcess, ProcessPayload>() {
        @Override
        public String getDefaultMessage(ArmrProcess rule, ProcessPayload payload) {
            return payload.executablePath;
        }

        @Override
        public void addPayloadExtensions(ArmrRuleEvent event, ProcessPayload payload) {
            event.addSystemExtension("path", payload.executablePath);
        }
    };

    /**
     * Taint checks use the original command string, while path matching uses the executable path
     * given by EXECUTABLE_EXTRACTOR.
     */
    private static final TaintOperationHandler.TaintStringExtractor<ProcessPayload> TAINT_EXTRACTOR = new TaintOperationHandler.TaintStringExtractor<ProcessPayload>() {
        @Override
        public String getPrimaryString(ProcessPayload payload) {
            return payload.originalCommand;
        }
    };

    private static final FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload> EXECUTABLE_EXTRACTOR = new FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload>() {
        @Override
        public String getFilePath(ProcessPayload payload) {
            return payload.executablePath;
        }
    };

    private final FilesystemRulesWithAPIProtect<ProcessPayload, ArmrProcess> ruleSet;
    /**
     * isEmpty, equals and hashCode read only this set, so two storages loaded with equal rules
     * compare equal whatever the rule set holds internally.
     */
    private final Set<ArmrProcess> rulesInStorage = new HashSet<>();

    ProcessRuleStorage(ArmrRuleLimiter ruleLimiter,
                       boolean allowWindowsSfn,
                       ArmrRuleEventService ruleEventService,
                       SystemEventService systemEventService,
                       TaintSwitch taintSwitch,
                       TaintInformationService taintInformationService,
                       boolean isWindows) {
        this.ruleSet = FilesystemRulesWithAPIProtect.create(PROCESS_PATHS_READER,
                allowWindowsSfn,
                PROCESS_CEF_HANDLER,
                EXECUTABLE_EXTRACTOR,
                TAINT_EXTRACTOR,
                ruleLimiter,
                ruleEventService,
                systemEventService,
                taintSwitch,
                taintInformationService,
                isWindows);
    }

    /**
     * completePath becomes the payload's executable path and originalExecutable its original
     * command. When commands is given, matched events get a commandLine extension built by joining
     * the commands with single spaces, e.g. {"ls", "-l"} gives "ls -l"; the join runs only when
     * the container adds its extensions.
     */
    public boolean checkAccess(final String completePath, final String originalExecutable, final String[] commands) {

        ArmrRuleEventExtensionContainer eventExtensions;
        // Without commands the shared EMPTY container is used and no commandLine extension is
        // added.
        if (commands == null) {
            eventExtensions = ArmrRuleEventExtensionContainer.EMPTY;
        } else {
            eventExtensions = new ArmrRuleEventExtensionContainer() {
                @Override
                public void addExtensions(ArmrRuleEvent event) {
                    event.addSystemExtension("commandLine", StringUtils.join(commands, " "));
                }
            };
        }
        return ruleSet.checkAccess(new ProcessPayload(completePath, originalExecutable), eventExtensions);
    }

    @Override
    public boolean addRule(ArmrProcess rule) {
        // Always returns true. Adding an equal rule twice leaves one entry in the HashSet but
        // still calls ruleSet.addRule again.
        ruleSet.addRule(rule);
        // also we need to store loaded rules to know the current state
        rulesInStorage.add(rule);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public void activate() {
        // Rules added to the rule set take effect only once commit is called here.
        ruleSet.commit();
    }

    @Override
    public void deactivate() {
        // Only the rule set is cleared; rulesInStorage keeps its rules, so isEmpty, equals and
        // hashCode still reflect what was loaded.
        ruleSet.clearRules();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProcessRuleStorage)) {
            return false;
        }
        ProcessRuleStorage otherStorage = (ProcessRuleStorage) other;
        return rulesInStorage.equals(otherStorage.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }

    private static final class ProcessPayload {

        final String executablePath;
        final String originalCommand;

        ProcessPayload(String executablePath, String originalCommand) {
            this.executablePath = executablePath;
            this.originalCommand = originalCommand;
        }

    }

}
