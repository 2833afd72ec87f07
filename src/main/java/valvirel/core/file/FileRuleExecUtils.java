package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.env.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

/**
 * Checks process executions against the process rules, resolving the executable of a command the way the
 * operating system would (work directory, <b>PATH</b> variable, Windows ".exe" suffix).
 */
final class FileRuleExecUtils {

    private static final String PATH = "PATH";
    private static final String[] EMPTY_PATHS = new String[0];
    private static final String[] EMPTY_ARGUMENTS = EMPTY_PATHS;
    private static final File CURRENT_DIR = new File(".");
    private static final boolean IS_WINDOWS_FILE_SYSTEM = OSInfo.isWindows();

    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<>("java/io/File.canExecute()Z");

    private static final FileExistanceChecker FILE_EXISTANCE_CHECKER = new FileExistanceChecker() {

        @Override
        public boolean isFile(final String path) {
            final File file = new File(path);
            return file.isFile();
        }
    };

    static interface FileExistanceChecker {

        /** Returns true if the given path to file is pointing to the file. */
        boolean isFile(String path);
    }

    private final ProcessRuleStorageProvider ruleStorageProvider;

    FileRuleExecUtils(final ProcessRuleStorageProvider ruleStorageProvider) {
        this.ruleStorageProvider = ruleStorageProvider;
    }

    /**
     * Predicts if it is allowed to execute the given File. Even if this method returns true, a later call - say a
     * Process constructor - might still throw an Exception.
     */
    boolean checkCanExecRule(final File file) {

        final ProcessRuleStorage processRules = ruleStorageProvider.getRuleStorage();
        // With no process rules configured, everything may be executed.
        if(processRules == null) return true;

        final String completePath = file.getAbsolutePath();
        return processRules.checkAccess(completePath, file.getName(), EMPTY_ARGUMENTS);
    }

    /**
     * Checks the rule allowance for commands.
     *
     * @throws IOException In case of rule violation the IOException with exception message about the violation.
     */
    void checkExecRule(String[] commands, EnvironmentPropertiesContainer envp, File workDir) throws IOException {
        final File effectiveWorkDir = workDir == null ? CURRENT_DIR : workDir;
        // An empty command is left to the JDK, which refuses it with its own error.
        if (commands.length == 0) return;
        final String[] sanitizedCommands = workaroundForSpaceInWindowsFolderName(commands);
        // The executable is resolved before the rule storage is checked. The rule then gets both
        // the raw first command and the sanitized argument array.
        final String completePath = findExecutableForCommand(effectiveWorkDir, sanitizedCommands[0], envp);
        final ProcessRuleStorage processRules = ruleStorageProvider.getRuleStorage();
        if(processRules == null) return;
        // The exception message uses the original workDir, not the current-directory default, so a
        // null workDir adds no directory text.
        if(!processRules.checkAccess(completePath, commands[0], sanitizedCommands)) throw makeExecException(completePath, workDir);
    }

    void checkExecRule(final List<String> commands, final EnvironmentPropertiesContainer envp, final File workDir) throws IOException {
        checkExecRule(commands.toArray(new String[0]), envp, workDir);
    }

    /**
     * On Windows an executable path containing spaces may arrive split over several elements of the command array.
     * Joins the leading elements with spaces until they name an existing file and returns the array with that joined
     * path as its first element; otherwise returns the array unchanged.
     */
    static String[] workaroundForSpaceInWindowsFolderName(final String[] cmdarray) {
        return workaroundForSpaceInWindowsFolderName(IS_WINDOWS_FILE_SYSTEM, cmdarray, FILE_EXISTANCE_CHECKER);
    }

    static String[] workaroundForSpaceInWindowsFolderName(final boolean isWindowsFileSystem, final String[] cmdarray, final FileExistanceChecker fileChecker) {

        // The joining of elements happens only on Windows and only when the array is not empty.
        if(cmdarray.length == 0 ||!isWindowsFileSystem) {
            return cmdarray;
        }

        int index = 0;
        final StringBuilder executable = new StringBuilder(cmdarray[index]);
        final int maxIndex = cmdarray.length - 1;
        while(true) {
            if(fileChecker.isFile(executable.toString())) {
                if(index == 0) return cmdarray;
                // The elements from 0 through index are joined into one. For {"C:\Program",
                // "Files\a.exe", "x"} with index 1, the result keeps 1 trailing element:
                // {"C:\Program Files\a.exe", "x"}.
                return ArraysUtils.shrink(cmdarray, executable.toString(), cmdarray.length - (index + 1));
            }
            // If no prefix names an existing file, the array is returned unchanged.
            if(++index > maxIndex) return cmdarray;
            executable.append(" ").append(cmdarray[index]);
        }
    }

    private static IOException makeExecException(final String command, final File workDir) {
        final StringBuilder message = new StringBuilder("Cannot run program \"").append(command).append('"');
        if(workDir != null) {
            message.append(" (in directory \"").append(workDir.getAbsolutePath()).append("\")");
        }
        return new IOException(message.toString());
    }

    static String[] getEnvpPathArray(final boolean isCaseSensitive, final EnvironmentPropertiesContainer envp) {
        final String paths = envp.valueOf(PATH, isCaseSensitive);
        // A missing PATH gives no search directories. An empty PATH gives one empty entry.
        if (paths != null) return paths.split(File.pathSeparator);
        return EMPTY_PATHS;
    }

    private static String findExecutableForCommand(File workDir, final String command, final EnvironmentPropertiesContainer envp) {
        if(workDir == null) workDir = CURRENT_DIR;
        return IS_WINDOWS_FILE_SYSTEM ?
            findWindowsExecutableForCommand(workDir, command, envp) :
            findLinuxExecutableForCommand(workDir, command, envp);
    }

    private static String findWindowsExecutableForCommand(final File workDir, final String initialCommand, final EnvironmentPropertiesContainer envp) {
        // A command that already ends in a dot plus letters or digits keeps its name; any other
        // command gets ".exe" appended. For example, "tool.bat" stays as it is and "tool" becomes
        // "tool.exe".
        final String command = initialCommand.matches(".*\\.\\p{Alnum}*$") ? initialCommand : initialCommand + ".exe";
        File executable = resolveCommandFromWorkDir(workDir, command);
        // A backslash means the command is an explicit path, so PATH is not searched.
        if (command.indexOf('\\') >= 0) return getCanonicalOrAbsolutePath(executable);
        if (canExecute(executable)) return getCanonicalOrAbsolutePath(executable);
        // On Windows the PATH name is looked up case-insensitively, because environment variable
        // names there ignore case.
        for (final String path : getEnvpPathArray(false, envp)) {
            executable = new File(path, command);
            if (canExecute(executable)) {
                try {
                    return executable.getCanonicalPath();
                } catch (final java.io.IOException ignore) {
                    // do nothing (forward to the default return)
                }
            }
        }
        // When no candidate is found, the bare command is returned, so the rule sees the
        // unresolved name.
        return command;
    }

    private static String findLinuxExecutableForCommand(final File workDir, final String command, final EnvironmentPropertiesContainer envp) {
        File executable = resolveCommandFromWorkDir(workDir, command);
        // A command containing '/' is taken as a path, relative to the work directory or absolute,
        // and is never searched on PATH. A bare name is looked up only on PATH, not in the work
        // directory.
        if (command.indexOf('/') >= 0) return getCanonicalOrAbsolutePath(executable);
        for (String path : getEnvpPathArray(true, envp)) {
            executable = new File(path, command);
            if (canExecute(executable)) {
                try {
                    return executable.getCanonicalPath();
                } catch (final java.io.IOException ignore) { }
            }
        }
        return command;
    }

    private static File resolveCommandFromWorkDir(final File workDir, final String command) {
        final File commandFile = new File(command);
        return commandFile.isAbsolute() ? commandFile : new File(workDir, command);
    }

    private static boolean canExecute(final File file) {
        // File.canExecute() may be missing in the running API version
        return !FILE_CAN_EXECUTE.isSupported() || FILE_CAN_EXECUTE.invoke(file);
    }

    private static String getCanonicalOrAbsolutePath(final File executable) {
        try {
            return executable.getCanonicalPath();
        } catch (final java.io.IOException ignore) {
            return executable.getAbsolutePath();
        }
    }

}
