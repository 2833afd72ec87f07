package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import valvirel.core.armr.ArmrRuleReader;

/**
 * A reading unit that
 *
 * - provides understanding of ArmrFileSystem rules
 */
final class FileArmrRuleReader {

    /**
     * Returns the rule's path patterns as an array; each pattern is inserted into a lookup tree
     * separately.
     */
    static String[] getFilePaths(ArmrFileSystem fileRule) {
        return ArmrRuleReader.toStringArray(fileRule.getPaths());
    }

}
