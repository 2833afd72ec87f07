/*
 * Stores library-path rules in a FileLookupTree and answers whether a library path may be loaded.
 * addRule fills a tree node for each pattern and registers every rule with the handler maker.
 * activate then attaches an operation handler to every filled node and commits a usage report, so
 * activate must run before checkAccess reaches a matched node. A path that matches no node is
 * allowed unless some allow-or-detect rule was added; in that case it is denied and reported as a
 * system event. Equality depends only on the set of rules added.
 */
package valvirel.core.armr.library;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.filesystem.FileLookupTree;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

class LibraryRuleStorage implements ArmrStorage<ArmrLibrary>, SimpleStorage {

    /**
     * The default event message is the path itself, and the same path is attached as the "path"
     * extension.
     */
    private static final EventPayloadHandler<ArmrLibrary, String> LIBRARY_CEF_HANDLER = new EventPayloadHandler<ArmrLibrary, String>() {

        @Override
        public String getDefaultMessage(ArmrLibrary rule, String payload) {
            return payload;
        }

        @Override
        public void addPayloadExtensions(ArmrRuleEvent event, String payload) {
            event.addSystemExtension("path", payload);
        }
    };

    private final FileLookupTree<LibraryRuleNode> fileLookupTree;
    private final OperationHandlerMaker<ArmrLibrary, String> maker;
    /**
     * Set in activate and cleared in deactivate.
     */
    private RuleUsageReport<ArmrLibrary> ruleUsageReport;
    private final Set<ArmrLibrary> rulesInStorage = new HashSet<>();
    /**
     * Becomes true once any added rule is allow-or-detect, and from then on unmatched paths are
     * denied instead of allowed.
     */
    private boolean hasAllowRules;

    private final String armrVersion;
    private final SystemEventService systemEventService;

    LibraryRuleStorage(
        ArmrVersion armrVersion,
        ArmrRuleLimiter ruleLimiter,
        ArmrRuleEventService ruleEventService,
        SystemEventService systemEventService,
        boolean isWindows) {

        this.armrVersion = armrVersion.toString();
        maker = new OperationHandlerMaker<>(LIBRARY_CEF_HANDLER, ruleLimiter, ruleEventService);
        this.systemEventService = systemEventService;
        fileLookupTree = new FileLookupTree<>(isWindows);
    }
    
    boolean checkAccess(String libraryPath) {
        // A matched node decides alone, through the handler that activate attached to it.
        LibraryRuleNode node = fileLookupTree.lookup(libraryPath);
        if (node != null) {
            return node.handler.checkAccess(libraryPath, ArmrRuleEventExtensionContainer.EMPTY);
        }

        if (!hasAllowRules) {
            return true;
        }

        
        // No real rule covers this path, so the event carries a made-up app name and a rule name
        // built from the path, for example "/lib/x.so is not on the whitelist".
        String artificalAppName = "internal mod";
        String artificialRuleName = libraryPath + " is not on the whitelist";
        SystemEvent event = new SystemEvent(
            artificalAppName,
            armrVersion,
            artificialRuleName,
            CefEventType.EXECUTE_RULE,
            CefSeverity.HIGH
        );
        event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
        event.addExtension("path", libraryPath);
        systemEventService.processSystemEvent(event);

        return false;
    }

    @Override
    public boolean addRule(ArmrLibrary rule) {
        // One rule can claim several patterns. A pattern that is already claimed keeps its rule
        // unless hasHigerPriority(current, new) is true, so each node holds exactly one rule.
        for (String path : ArmrRuleReader.toStringArray(rule.getLibraryList())) {
            FileLookupTree.Node<LibraryRuleNode> node = fileLookupTree.getNodeForPattern(path);
            if (node.getValue() == null) {
                LibraryRuleNode newNode = new LibraryRuleNode();
                newNode.rule = rule;
                node.setValue(newNode);
            } else if (ArmrRulePriority.ACTION_AND_SEVERITY.hasHigerPriority(
                node.getValue().rule,
                rule)
            ) {
                node.getValue().rule = rule;
            }
        }

        // Every rule is registered with the maker and kept in the set, even when it won no tree
        // node.
        maker.register(rule);
        rulesInStorage.add(rule);

        if (ArmrRuleReader.isAllowedOrDetect(rule)) {
            hasAllowRules = true;
        }

        // A rule is never rejected here.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public void activate() {
        for (FileLookupTree.Node<LibraryRuleNode> node : fileLookupTree.getAllNodesWithValues()) {
            // Handlers are created only for rules that still hold at least one node.
            node.getValue().handler = maker.summonHandler(node.getValue().rule);
        }
        ruleUsageReport = maker.createReport();
        ruleUsageReport.commit();
    }

    @Override
    public void deactivate() {
        ruleUsageReport.clear();
        // Resets the allow-rule flag and the rule set that drives isEmpty and equals.
        hasAllowRules = false;
        rulesInStorage.clear();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof LibraryRuleStorage)) {
            return false;
        }

        LibraryRuleStorage otherStorage = (LibraryRuleStorage) other;
        // Two storages are equal when they hold the same rules, whatever their tree contents or
        // activation state.
        return rulesInStorage.equals(otherStorage.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
