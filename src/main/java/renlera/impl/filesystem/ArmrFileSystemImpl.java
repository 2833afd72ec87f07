package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A filesystem rule covers either an operation on paths or path traversal, as the constructor
 * parameters describe.
 */
public final class ArmrFileSystemImpl extends ArmrActionableRuleImpl implements ArmrFileSystem {
    private final ArmrList dataInputs;
    private final ArmrApiFilter apiFilter;
    private final ArmrFileSystemOperation operation;
    private final ArmrList paths;
    private final ArmrBoolean pathTraversalRelative;
    private final ArmrBoolean pathTraversalAbsolute;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param apiFilter the APIs the rule is restricted to, or null
     * @param operation READ or WRITE, NOOP for path traversal
     * @param paths the path patterns, empty for path traversal
     * @param pathTraversalRelative whether relative path traversal is handled
     * @param pathTraversalAbsolute whether absolute path traversal is handled
     */
    public ArmrFileSystemImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                              ArmrList dataInputs, ArmrApiFilter apiFilter, ArmrFileSystemOperation operation, ArmrList paths,
                              ArmrBoolean pathTraversalRelative, ArmrBoolean pathTraversalAbsolute) {
        // All six parts join equality in this order, so rules that differ only in one traversal
        // flag are unequal.
        super(app, ruleName, ArmrRuleType.FILESYSTEM, targetOSList, metadata, action,
              dataInputs, apiFilter, operation, paths, pathTraversalRelative, pathTraversalAbsolute);
        this.dataInputs = dataInputs;
        this.apiFilter = apiFilter;
        this.operation = operation;
        this.paths = paths;
        // Relative comes before absolute in the parameters. Both are ArmrBoolean, so callers that
        // swap them still compile.
        this.pathTraversalRelative = pathTraversalRelative;
        this.pathTraversalAbsolute = pathTraversalAbsolute;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrApiFilter getApiFilter() {
        return apiFilter;
    }

    @Override
    public ArmrList getPaths() {
        return paths;
    }

    @Override
    public ArmrFileSystemOperation getOperation() {
        return operation;
    }

    @Override
    public ArmrBoolean onPathTraversalAbsolute() {
        return pathTraversalAbsolute;
    }

    @Override
    public ArmrBoolean onPathTraversalRelative() {
        return pathTraversalRelative;
    }
}
