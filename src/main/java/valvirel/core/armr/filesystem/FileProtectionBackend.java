/*
 * Answers file read and write permission checks from a FileSystemRuleStorage that applyRules
 * builds from a complete list of rules and publishes through a StorageHolder. Every query fetches
 * the current storage once and treats a missing storage as permission granted, so an applied rule
 * list that stored nothing allows every access. Applying rules always builds a new storage and
 * replaces the held one rather than editing the storage in use.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.file.FileProtectionService;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * FileProtection service implementation.
 *
 */
public final class FileProtectionBackend implements FileProtectionService, ArmrRulesBackend<ArmrFileSystem> {

	/**
	 * Holds the applied storage; applyRules stores null here when the rule list produced no stored
	 * rules.
	 */
	private final StorageHolder<FileSystemRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
	private final ArmrRuleServices        armrRuleServices;
	/**
	 * Passed to each new storage; together with isWindows it decides which lookup variant the read
	 * and write rule sets use.
	 */
	private final boolean                 allowWindowsSfn;
	private final SystemEventService      systemEventService;
	private final TaintSwitch             taintSwitch;
	private final PrivilegedContextController privilegedContext;
	private final TaintInformationService     taintInformationService;
	private final boolean                     isWindows;

	public FileProtectionBackend(ArmrRuleServices armrRuleServices,
								 boolean allowWindowsSfn,
								 SystemEventService systemEventService,
								 TaintSwitch taintSwitch,
								 TaintInformationService taintInformationService,
								 PrivilegedContextController privilegedContext,
								 boolean isWindows) {
		this.armrRuleServices = armrRuleServices;
		this.allowWindowsSfn = allowWindowsSfn;
		this.systemEventService = systemEventService;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
		this.privilegedContext = privilegedContext;
		this.isWindows = isWindows;
	}

	private FileSystemRuleStorage getFileRuleStorage() {
		return storageHolder.get();
	}

	@Override
	public boolean applyRules(List<ArmrFileSystem> rules) {
		// A fresh storage is built on each call, so rules from an earlier call are not carried
		// over.
		FileSystemRuleStorage storage = new FileSystemRuleStorage(armrRuleServices.getRuleLimiterFactory(),
																  allowWindowsSfn,
																  armrRuleServices.getRuleEventService(),
																  systemEventService,
																  taintSwitch,
																  taintInformationService,
																  privilegedContext,
																  isWindows);

		// NOOP rules are accepted but not recorded by addRule, so a list made only of them still
		// leaves the storage empty.
		for(ArmrFileSystem rule : rules) {
			storage.addRule(rule);
		}

		// An empty storage is held as null so the checks below take the allow branch without
		// consulting rules.
		return storageHolder.set(storage.isEmpty() ? null : storage);
	}

	@Override
	public PathTraversalRuleStorage getPathTraversalRuleStorage() {
		FileSystemRuleStorage fsRuleStorage = getFileRuleStorage();
		// Returns null when no rules are applied, so callers must handle that case.
		return fsRuleStorage != null ? fsRuleStorage.getPathTraversalRuleStorage() : null;
	}

	@Override
	public boolean canReadFrom(String absolutePath) {
		FileSystemRuleStorage fsStorage = getFileRuleStorage();
		// No storage means no rules, so the read is allowed.
		return fsStorage == null || fsStorage.canReadFrom(absolutePath);
	}

	@Override
	public boolean canReadFrom(File file) {
		FileSystemRuleStorage fsStorage = getFileRuleStorage();
		return fsStorage == null || fsStorage.canReadFrom(file);
	}

	@Override
	public boolean canWriteTo(String absolutePath) {
		FileSystemRuleStorage fsStorage = getFileRuleStorage();
		return fsStorage == null || fsStorage.canWriteTo(absolutePath);
	}

	@Override
	public boolean canWriteTo(File file) {
		FileSystemRuleStorage fsStorage = getFileRuleStorage();
		return fsStorage == null || fsStorage.canWriteTo(file);
	}

    @Override
    public void checkFileReadAndWriteRule(List<File> readPaths, List<File> writePaths) throws IOException {

        FileSystemRuleStorage fileRules = getFileRuleStorage();

        // With no rules applied nothing is checked and no exception is thrown.
        if (fileRules == null) { return; }

        // Every read path is checked before any write path, and the first denied path ends the
        // method with an IOException naming it; null entries are skipped, but both lists must be
        // non-null when rules are applied.
        for (File path : readPaths) {
            if (path != null && !fileRules.canReadFrom(path)) {
                throw new IOException("Cannot read " + path);
            }
        }

        for (File path : writePaths) {
			if (path != null && !fileRules.canWriteTo(path)) {
				throw new IOException("Cannot write " + path);
			}
        }
    }
}
