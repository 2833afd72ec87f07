/*
 * Parses recompiler logging parameters into a target directory and two flags, then checks the
 * directory so that shouldLog reports whether dumping can happen at all.
 */
package valvirel.core.recompiler.logging;

import java.io.File;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

class RecompilerLoggingConfiguration  {

    static RecompilerLoggingConfiguration configure(String[] params) {
        return new RecompilerLoggingConfiguration(params);
    }

    private File dir;

    private boolean withPackagesAsDirs = false;
    private boolean saveBefore = false;

    private RecompilerLoggingConfiguration(String[] params) {
        // Unrecognised parameters are ignored, and a later "dir=" overrides an earlier one;
        // "dir=out" yields the directory out, relative to the working directory.
        for(String next : params) {
            if (next.startsWith("dir=")) {
                dir = new File(next.substring("dir=".length(), next.length()));
            }
            else
            if (next.equals("dirs")) {
                withPackagesAsDirs = true;
            }
            else
            if (next.equals("before")) {
                saveBefore = true;
            }
        }

        if (dir == null) {
            return;
        }

        boolean savePathError = false;
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                savePathError = true;
            }
        }
        // An unusable directory is reported and then cleared, which switches off all logging,
        // including the before-dumps that saveBefore gates.
        if (savePathError || !dir.isDirectory() || !dir.canWrite()) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.LOG_COMPILATION, "invalid directory '" + dir + "'");
            dir = null;
        }
    }

    boolean shouldLog() {
        return dir != null;
    }

    boolean withPackagesAsDirs() {
        return withPackagesAsDirs;
    }

    File getDir() { return dir; }

    boolean saveBefore() {
        return shouldLog() && saveBefore;
    }
}
