package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A filesystem rule: either a read or write rule on paths, or a path traversal rule.
 */
public interface ArmrFileSystem extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
    /**
     * The paths of a read or write rule. A path traversal rule instead has the operation NOOP and
     * the absolute and relative flags.
     */
    ArmrList getPaths();

    /**
     * READ or WRITE; NOOP for a path traversal rule.
     */
    ArmrFileSystemOperation getOperation();

    ArmrBoolean onPathTraversalAbsolute();

    ArmrBoolean onPathTraversalRelative();
}
