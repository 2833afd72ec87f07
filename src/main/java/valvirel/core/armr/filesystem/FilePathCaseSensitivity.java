/*
 * Folds file path strings before FileLookupTree stores or looks them up: the Windows variant
 * upper-cases them so matching ignores case.
 */
package valvirel.core.armr.filesystem;

import java.util.Locale;

abstract class FilePathCaseSensitivity {

    static FilePathCaseSensitivity getInstance(boolean isWindows) {
        return isWindows ? new FilePathCaseSensitivity() {
            @Override
            public String applyOsCaseSensitivity(String filePath) {
                // Windows paths are folded to upper case; this uses the root locale.
                return filePath.toUpperCase(Locale.ROOT);
            }
        } : new FilePathCaseSensitivity() {
            @Override
            public String applyOsCaseSensitivity(String filePath) {
                // Non-Windows paths are returned as given, so stored patterns and looked-up paths
                // must match case exactly.
                return filePath;
            }
        };
    }

    public abstract String applyOsCaseSensitivity(String filePath);
}
