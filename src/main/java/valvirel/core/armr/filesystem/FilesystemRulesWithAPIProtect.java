/*
 * Maps the path patterns of rules onto a FileLookupTree whose valued nodes hold FsApiNode entries,
 * and answers access checks by looking up the path taken from a payload. Rules are registered with
 * an ApipOperationHandlerMaker as they are added; commit then visits every valued tree node, asks
 * the maker for the handler matching that node's spec, and creates and commits the usage report.
 * The required order is addRule calls, then commit, then checkAccess or clearRules. A path with no
 * matching node is allowed, which a subclass can change through checkAccessWhenHandlerNotFound.
 */
package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.List;

import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public class FilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {

    /**
     * Used when the payload itself is the path string.
     */
    private final static PayloadPathExtractor<String> IDENTITY_PATH_EXTRACTOR = new PayloadPathExtractor<String>() {
        @Override
        public String getFilePath(String payload) {
            return payload;
        }
    };

    /**
     * Factory for String payloads: the payload is the path, and taint data is read with
     * TaintOperationHandler.IDENTITY_EXTRACTOR.
     */
    static <T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FilesystemRulesWithAPIProtect<String, T> create(
            PathPatternReader<T> pathReader,
            boolean allowWindowsSfn,
            EventPayloadHandler<T, String> cefPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
            SystemEventService systemEventService,
            TaintSwitch ts,
            TaintInformationService taintInformationService,
            boolean isWindows) {

        return create(pathReader,
                allowWindowsSfn,
                cefPayloadHandler,
                IDENTITY_PATH_EXTRACTOR,
                TaintOperationHandler.IDENTITY_EXTRACTOR,
                ruleLimiter,
                ruleEventService,
                systemEventService,
                ts,
                taintInformationService,
                isWindows);
    }

    public static <PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FilesystemRulesWithAPIProtect<PAYLOAD, T> create(
			PathPatternReader<T> pathReader,
			boolean allowWindowsSfn,
			EventPayloadHandler<T, PAYLOAD> cefPayloadHandler,
            PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
            TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintExtractor,
			ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
			SystemEventService systemEventService,
            TaintSwitch ts,
            TaintInformationService taintInformationService,
            boolean isWindows) {
        ApipOperationHandlerMaker<PAYLOAD, T> builder = new ApipOperationHandlerMaker<>(taintExtractor, cefPayloadHandler, ruleLimiter, ruleEventService, ts, taintInformationService);

        // Only Windows without short file name support gets the Windows subclass; every other
        // case, including Windows with short names allowed, uses a tree built with isWindows
        // false, so paths are matched case-sensitively and lookup retries the raw path when the
        // normalized one finds no rule.
        return isWindows && !allowWindowsSfn ?
                new WindowsFilesystemRulesWithAPIProtect<PAYLOAD, T>(pathReader, builder, payloadPathExtractor, taintExtractor, systemEventService) :
                new FilesystemRulesWithAPIProtect<PAYLOAD, T>(pathReader, builder, payloadPathExtractor, taintExtractor, new FileLookupTree<FsApiNode<PAYLOAD, T>>(false));
    }

	protected final FileLookupTree<FsApiNode<PAYLOAD, T>> fileLookupTree;
	/**
	 * Non-null only until commit clears it; addRule needs it.
	 */
	private ApipOperationHandlerMaker<PAYLOAD, T> builder;
	/**
	 * Created by commit; clearRules needs it.
	 */
	private ApipRuleUsageAndTaintReport<T> compileReport;
	private final PathPatternReader<T> pathReader;
    protected final PayloadPathExtractor<PAYLOAD> payloadPathExtractor;

	protected FilesystemRulesWithAPIProtect(PathPatternReader<T> pathReader,
                                            ApipOperationHandlerMaker<PAYLOAD, T> builder,
                                            PayloadPathExtractor<PAYLOAD> payloadPathextractor,
                                            TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor,
											FileLookupTree<FsApiNode<PAYLOAD, T>> fileLookupTree) {
		this.pathReader = pathReader;
		this.builder = builder;
		this.payloadPathExtractor = payloadPathextractor;
		this.fileLookupTree = fileLookupTree;
	}

	/**
	 * A rule with several patterns is stored at the tree node of each pattern.
	 */
	public void addRule(T rule) {
		builder.register(rule);

		for (String filePathPattern : pathReader.getPathPatterns(rule)) {
			addRuleAt(filePathPattern, rule);
		}
	}

    public void commit() {
		// Each valued node gets its handler here, so a node's handler is null until commit and
		// checkAccess on a found node depends on this step.
		List<FileLookupTree.Node<FsApiNode<PAYLOAD, T>>> meaningfulNodes = this.fileLookupTree.getAllNodesWithValues();
		for(FileLookupTree.Node<FsApiNode<PAYLOAD, T>> node : meaningfulNodes) {
			FsApiNode<PAYLOAD, T> fsnode = node.getValue();
			fsnode.handler = builder.summonHandler(fsnode.spec);
		}
		this.compileReport = builder.createReport();
        this.compileReport.commit();

		this.builder = null; // try to enforce that no more stuff is added
	}

	public void clearRules() {
		compileReport.clear();
	}

	public boolean checkAccess(PAYLOAD requestedOperation, ArmrRuleEventExtensionContainer extentionContainer) {
		FsApiNode<PAYLOAD, T> node = getNodeFor(requestedOperation);
		// A matched node delegates to its handler with the payload; no match falls back to
		// checkAccessWhenHandlerNotFound.
		return node != null ? node.handler.checkAccess(requestedOperation, extentionContainer) : checkAccessWhenHandlerNotFound(requestedOperation);
	}

	/**
	 * By default access is allowed when no rule pattern matches the path.
	 */
	protected boolean checkAccessWhenHandlerNotFound(PAYLOAD requestedOperation) {
		return true;
	}

	/**
	 * Package-level entry used by FileSystemRuleStorage, with no extra event extensions.
	 */
	boolean checkAccess(PAYLOAD requestedOperation) {
		return checkAccess(requestedOperation, ArmrRuleEventExtensionContainer.EMPTY);
	}

	private FsApiNode<PAYLOAD, T> getNodeFor(PAYLOAD payload) {
		String path = payloadPathExtractor.getFilePath(payload);
		return this.fileLookupTree.lookup(path);
	}

	/**
	 * getNodeForPattern creates any missing nodes along the pattern, and createOrUpdate receives
	 * the node's existing value, which is null the first time that pattern is seen, so rules
	 * sharing a pattern end up in one FsApiNode.
	 */
	private void addRuleAt(String pattern, T newRule) {
		FileLookupTree.Node<FsApiNode<PAYLOAD, T>> patternNode = this.fileLookupTree.getNodeForPattern(pattern);
		FsApiNode<PAYLOAD, T> patternRules = patternNode.getValue();

		patternNode.setValue(FsApiNode.createOrUpdate(patternRules, newRule));
	}

	/**
	 * Turns a payload into the path string that is looked up in the tree.
	 */
	public interface PayloadPathExtractor<PAYLOAD> {
		String getFilePath(PAYLOAD payload);
	}
}
