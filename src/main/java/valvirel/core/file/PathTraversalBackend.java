/*
 * Decides whether a file or classpath resource path may be used by finding tainted characters in
 * an absolute prefix or in a ".." segment. Both public entry points allow null or empty paths,
 * then pick a lexer: the platform separator for files, "/" for resources. The shared private step
 * requires tainting to be enabled and taint data for the path. verify then requires a non-empty
 * rule storage, and verify0 checks the absolute rule before the relative one.
 */
package valvirel.core.file;

import java.io.File;
import java.util.EnumSet;

import valvirel.core.armr.filesystem.PathTraversalRuleStorage;
import valvirel.core.armr.filesystem.PathTraversalRuleWrapper;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

public class PathTraversalBackend implements PathTraversalProtectionService {

	private static final LogCategory LOG_CATEGORY = LogCategory.IO;
	/**
	 * True means allowed; every early exit and the exception path return it.
	 */
	private static final boolean NO_ATTACK = true;
	private static final PathTraversalLexer OS_PATH_TRAVERSAL_LEXER = new PathTraversalLexer(File.separator);
	private static final PathTraversalLexer RESOURE_PATH_TRAVERSAL_LEXER = new PathTraversalLexer("/"); // Resources always contain unix like Path - even when executing on Windows Platform.
	private final TaintInformationService taintInformationService;
	private final FileProtectionService fileProtectionService;

	public PathTraversalBackend(TaintInformationService taintInformationService, FileProtectionService fileProtectionService) {
		this.taintInformationService = taintInformationService;
		this.fileProtectionService = fileProtectionService;
	}

	/**
	 * A null storage and an empty storage both count as no rules, so no lexing is done.
	 */
	private boolean isAnyRuleEnabled(PathTraversalRuleStorage pathTraversalRuleStorage) {
		return pathTraversalRuleStorage != null && !pathTraversalRuleStorage.isEmpty();
	}

	@Override
	public boolean verifyAndApplyAction(final String path) {
		if (StringUtils.isNullOrEmpty(path)) {
			return NO_ATTACK;
		}

		return verifyAndApplyAction(path, OS_PATH_TRAVERSAL_LEXER);
	}

	@Override
	public boolean verifyAndApplyResourceAction(final String path) {
		if (StringUtils.isNullOrEmpty(path)) {
			return NO_ATTACK;
		}

		return verifyAndApplyAction(path, RESOURE_PATH_TRAVERSAL_LEXER);
	}

	private boolean verifyAndApplyAction(final String path, final PathTraversalLexer lexer) {
		if (!taintInformationService.isTaintingEnabled()) {
			return NO_ATTACK;
		}

		// When the array is null the path is allowed; otherwise the lexer reads it by character
		// position of path.
		TaintData[] taintData = taintInformationService.getTaintData(path);
		if (taintData == null) {
			return NO_ATTACK;
		}

		return verify(path, taintData, lexer);
	}

	/**
	 * The rule storage is fetched again on each call, so rule changes take effect on the next
	 * check.
	 */
	boolean verify(final String path, TaintData[] taintData, PathTraversalLexer lexer) {
		PathTraversalRuleStorage pathTraversalRuleStorage = fileProtectionService.getPathTraversalRuleStorage();
		if (!isAnyRuleEnabled(pathTraversalRuleStorage)) {
			return NO_ATTACK;
		}

		return verify0(path, taintData, pathTraversalRuleStorage, lexer);
	}

	private boolean verify0(final String path, TaintData[] taintData, PathTraversalRuleStorage pathTraversalRuleStorage, PathTraversalLexer lexer) {
		try {
			PathTraversalRuleWrapper pathTraversalRule = pathTraversalRuleStorage.getAbsoluteRule();

			// Checking Absolute first
			if (pathTraversalRule != null) {
				EnumSet<TaintSource> taintSources = pathTraversalRule.getTaintSources();

				// The lexer returns the index of the first tainted character, from the rule's
				// sources, in the absolute prefix, or -1. On Unix, "/etc/x" with index 0 tainted
				// gives 0, which isAttack treats as a hit.
				int result = lexer.lexForAbsolutePath(path, taintData, taintSources);
				if (PathTraversalLexer.isAttack(result)) {
					pathTraversalRule.logEvent(path, taintData); // report incident
					// A hit on the absolute rule returns here, so the relative rule is not
					// consulted.
					return pathTraversalRule.isAllowedOrDetect();
				}
			}

			// and then checking Relative
			pathTraversalRule = pathTraversalRuleStorage.getRelativeRule();
			if (pathTraversalRule == null) {
				return NO_ATTACK;
			}

			EnumSet<TaintSource> taintSources = pathTraversalRule.getTaintSources();

			// Searches for "../" first, then "/..". For "a/../b" with the '.' at index 2 tainted,
			// this returns 2.
			int result = lexer.lexForRelativePath(path, taintData, taintSources);
			if (!PathTraversalLexer.isAttack(result)) {
				return NO_ATTACK;
			}

			pathTraversalRule.logEvent(path, taintData);
			return pathTraversalRule.isAllowedOrDetect();

		} catch (Exception e) {
			VMLog.debug(LOG_CATEGORY, e);
			VMLog.debug(LOG_CATEGORY, "[PathTraversalBackend] Unexpected exception. Returning 'NO ATTACK' as fail-safe.");
			return NO_ATTACK;
		}

	}

}
