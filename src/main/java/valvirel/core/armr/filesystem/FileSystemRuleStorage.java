/*
 * Splits filesystem rules into a path traversal store and separate read and write rule sets, and
 * answers read and write access checks against the latter two. Rules flagged for relative or
 * absolute path traversal go only to the traversal store; all others are routed by their
 * operation. A privileged context bypasses every read and write check, and the same context is
 * entered while File.getAbsolutePath runs. Equality and hashing use only the set of accepted
 * rules, so two storages built from the same rules compare equal.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * Storage for filesystem rules and their reverse index.
 *
 */
class FileSystemRuleStorage implements ArmrStorage<ArmrFileSystem>, SimpleStorage {

	/**
	 * Shared by both rule sets to get the path patterns a rule applies to.
	 */
	private static final PathPatternReader<ArmrFileSystem> FILESYSTEM_PATHS_READER = new PathPatternReader<ArmrFileSystem>() {
		@Override
		public String[] getPathPatterns(ArmrFileSystem rule) {
			return FileArmrRuleReader.getFilePaths(rule);
		}
	};

	/**
	 * Builds the event message from the rule's operation and attaches the accessed path as the
	 * path extension.
	 */
	private static final EventPayloadHandler<ArmrFileSystem, String> FILESYSTEM_CEF_HANDLER = new EventPayloadHandler<ArmrFileSystem, String>() {
		@Override
		public String getDefaultMessage(ArmrFileSystem rule, String payload) {
			return Messages.Filesystem.operation(rule.getOperation());
		}

		@Override
		public void addPayloadExtensions(ArmrRuleEvent event, String payload) {
			event.addSystemExtension("path", payload);
		}
	};

	private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> readRuleSet;
	private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> writeRuleSet;
	private final PathTraversalRuleStorage pathTraversalStorage;

	/**
	 * Records every accepted rule; it alone drives isEmpty, size, equals and hashCode.
	 */
	private final Set<ArmrFileSystem> rulesInStorage = new HashSet<>();
	private final PrivilegedContextController privilegedContext;

	FileSystemRuleStorage(ArmrRuleLimiterFactory ruleLimiterFactory,
						  boolean allowWindowsSfn,
						  ArmrRuleEventService ruleEventService,
						  SystemEventService systemEventService,
						  TaintSwitch taintSwitch,
						  TaintInformationService taintInformationService,
						  PrivilegedContextController privilegedContext,
						  boolean isWindows) {
		this.privilegedContext = privilegedContext;

		// The read and write sets each get their own limiter from the factory, separate from the
		// traversal store's limiter.
		readRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER,
																	   allowWindowsSfn,
																	   FILESYSTEM_CEF_HANDLER,
																	   ruleLimiterFactory.newRuleLimiter(),
																	   ruleEventService,
																	   systemEventService,
																	   taintSwitch,
																	   taintInformationService,
																	   isWindows);

		writeRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER,
				 														allowWindowsSfn,
																		FILESYSTEM_CEF_HANDLER,
																		ruleLimiterFactory.newRuleLimiter(),
																		ruleEventService,
																		systemEventService,
																		taintSwitch,
																		taintInformationService,
																		isWindows);

		pathTraversalStorage = new PathTraversalRuleStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService, taintSwitch);
	}

	@Override
	public boolean addRule(ArmrFileSystem rule) {
		// Traversal flags are checked before the operation switch, so a flagged rule never enters
		// the read or write set; it is recorded only if the traversal store accepts it.
		if (ArmrPrimitives.toJavaBoolean(rule.onPathTraversalRelative()) || ArmrPrimitives.toJavaBoolean(rule.onPathTraversalAbsolute())) {
			boolean result = pathTraversalStorage.addRule(rule);
			if (result) rulesInStorage.add(rule);
			return result;
		}

		switch (rule.getOperation()) {
			case READ:
				readRuleSet.addRule(rule);
				rulesInStorage.add(rule);
				break;

			case WRITE:
				writeRuleSet.addRule(rule);
				rulesInStorage.add(rule);
				break;

			// NOOP rules return true but are not recorded, so on their own they leave the storage
			// empty.
			case NOOP:
				break;

			// Any other operation throws, which ends the caller's loop over its rules.
			default:
				throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
		}

		return true;
	}

	@Override
	public boolean isEmpty() {
		return rulesInStorage.isEmpty();
	}

	int size() {
		return rulesInStorage.size();
	}

	/**
	 * Must run after the last addRule, because commit builds each node's handler and then drops
	 * the rule set's builder that addRule needs.
	 */
	@Override
	public void activate() {
		readRuleSet.commit();
		writeRuleSet.commit();
		pathTraversalStorage.activate();
	}

	/**
	 * activate must have run first, since clearRules uses the report that commit creates.
	 */
	@Override
	public void deactivate() {
		readRuleSet.clearRules();
		writeRuleSet.clearRules();
		pathTraversalStorage.deactivate();
	}

	/**
	 * A caller inside a privileged context is allowed without consulting the rules; otherwise the
	 * read set decides.
	 */
	public boolean canReadFrom(String path) {
		return privilegedContext.isInsidePrivilegedContext() || readRuleSet.checkAccess(path);
	}

	public boolean canReadFrom(File file) {
		return privilegedContext.isInsidePrivilegedContext() || readRuleSet.checkAccess(getAbsolutePath(file));
	}

	public boolean canWriteTo(String path) {
		return privilegedContext.isInsidePrivilegedContext() || writeRuleSet.checkAccess(path);
	}

	public boolean canWriteTo(File file) {
		return privilegedContext.isInsidePrivilegedContext() || writeRuleSet.checkAccess(getAbsolutePath(file));
	}

	public PathTraversalRuleStorage getPathTraversalRuleStorage() {
		return pathTraversalStorage;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof FileSystemRuleStorage)) return false;

		FileSystemRuleStorage otherStorage = (FileSystemRuleStorage) other;
		return rulesInStorage.equals(otherStorage.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}

	/**
	 * The finally block ends the privileged context even if getAbsolutePath throws.
	 */
	private String getAbsolutePath(File file) {
		privilegedContext.startPrivilegedContext();

		try {
			return file.getAbsolutePath();
		} finally {
			privilegedContext.endPrivilegedContext();
		}
	}

}
