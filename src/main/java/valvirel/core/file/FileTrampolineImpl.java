package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.utils.MethodAccess;

/**
 * Applies file, resource and process rules to intercepted JDK calls. Returning true, or Action.NOP
 * for resource lookups, lets the original call go ahead.
 */
public final class FileTrampolineImpl extends FileTrampoline {

	private static final boolean ALLOWED = true;
	private static final boolean DENIED = false;

	/**
	 * This is evaluated once at class load. Redirect files are checked in
	 * execEvent(ProcessBuilder) only when it is true.
	 */
	private static final boolean IS_JAVA7_PLUS = JREInfo.getHostInfo().isJava7Plus();
	/**
	 * The Redirect API is reached through these name-based descriptors rather than direct
	 * references, in line with the Java 6 linkage note further down.
	 */
	private static final MethodAccess redirectInput = new MethodAccess("java/lang/ProcessBuilder.redirectInput()Ljava/lang/ProcessBuilder$Redirect;");
	private static final MethodAccess redirectOutput = new MethodAccess("java/lang/ProcessBuilder.redirectOutput()Ljava/lang/ProcessBuilder$Redirect;");
	private static final MethodAccess redirectError = new MethodAccess("java/lang/ProcessBuilder.redirectError()Ljava/lang/ProcessBuilder$Redirect;");
	private static final MethodAccess redirectFile = new MethodAccess("java/lang/ProcessBuilder$Redirect.file()Ljava/io/File;");
	private static final MethodAccess redirectType = new MethodAccess("java/lang/ProcessBuilder$Redirect.type()Ljava/lang/ProcessBuilder$Redirect$Type;");

	/**
	 * This latches to true once bootCheck reports booted and is never reset, so later checks stop
	 * asking bootCheck.
	 */
	private boolean booted = false;
	private final BootCheck bootCheck;
	private final PathTraversalProtectionService pathTraversalProtectionService;
	private final FileProtectionService fileProtectionService;
	private final FileRuleExecUtils fileRuleExecUtils;
	private final DeserialBackend deserialBackend;

	public FileTrampolineImpl(
		BootCheck bootCheck,
		PathTraversalProtectionService pathTraversalProtectionService,
		FileProtectionService fileProtectionService,
		ProcessRuleStorageProvider ruleStorageProvider,
		DeserialBackend deserialBackend)
	{
		this.bootCheck = bootCheck;
		this.pathTraversalProtectionService = pathTraversalProtectionService;
		this.fileProtectionService = fileProtectionService;
		this.fileRuleExecUtils = new FileRuleExecUtils(ruleStorageProvider);
		this.deserialBackend = deserialBackend;
	}

	/**
	 * If bootCheck reports false after the flag has latched, the result stays true.
	 */
	private boolean refreshIsBooted() {
		if (bootCheck.isBooted()) {
			booted = true;
		}
		return booted;
	}


	/**
	 * This splits on whitespace only, so quotes do not group words. For example, "a \"b c\"" gives
	 * three tokens: a, "b and c".
	 */
	@Override
	protected String[] toCommandArray(String command) {
		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdarray[i] = st.nextToken();
		}

		// Callers get the array as adjusted by FileRuleExecUtils, not the raw token split.
		return FileRuleExecUtils.workaroundForSpaceInWindowsFolderName(cmdarray);
	}

	/**
	 * PATH-TRAVERSAL
	 * <BR>======================================
	 * <BR>
	 * <BR>
	 * <BR>Returns true if path traversal operation is allowed.
	 * <BR>
	 * <BR>See also {@link FileTrampoline#pathTraversalEvent(File)}.
	 *
	 * @param file the file to check
	 * @return true if operation is allowed
	 */
	@Override
	protected final boolean pathTraversalEvent(File file) {
		// Before boot every path is allowed, so checks made during startup never block. Once the
		// flag has latched, the short-circuit skips bootCheck.
		if (!booted && !refreshIsBooted()) {
			return ALLOWED;
		}

		return pathTraversalProtectionService.verifyAndApplyAction(file.getPath());
	}

	@Override
	protected final Object findResourceImpl(ClassLoader loader, String path) {
		// A denied resource makes the loader's lookup return null, as if the resource were absent.
		if (!pathTraversalProtectionService.verifyAndApplyResourceAction(path)) {
			return ReturnAction.RETURN_NULL;
		}

		// NOP lets the original lookup run unchanged.
		return Action.NOP;
	}

	@Override
	protected final Object findResourcesImpl(ClassLoader loader, String path) {
		if (!pathTraversalProtectionService.verifyAndApplyResourceAction(path)) {
			// For the plural lookup a denial yields an empty enumeration rather than null, so
			// callers iterating the result simply see no entries.
			Enumeration emptyEnumeration = CollectionsAccess.get().emptyEnumeration();
			return new ReturnAction(emptyEnumeration);
		}

		return Action.NOP;
	}

	/**
	 * READ
	 * <BR>============================
	 * <BR>
	 * <BR>
	 * <BR>Returns true if read operation is allowed.
	 * <BR>
	 * <BR>See also {@link FileTrampoline#readEvent(File)}.
	 *
	 * @param file the file to check
	 */
	@Override
	protected final boolean readEvent(File file) {
		if (!booted && !refreshIsBooted()) {
			return ALLOWED;
		}

		return fileProtectionService.canReadFrom(file);
	}

	/**
	 * WRITE
	 * <BR>============================
	 * <BR>
	 * <BR>
	 * <BR>Returns true if write operation is allowed.
	 * <BR>
	 * <BR>See also {@link FileTrampoline#writeEvent(File)}.
	 *
	 * @param file the file to check
	 */
	@Override
	protected final boolean writeEvent(File file) {
		if (!booted && !refreshIsBooted()) {
			return ALLOWED;
		}

		return fileProtectionService.canWriteTo(file);
	}

	/**
	 * EXEC
	 * <BR>=========================
	 * <BR>
	 * <BR>
	 * <BR>Returns true if exec operation is allowed.
	 * <BR>See also {@link FileTrampoline#execEvent(String[], String[], File)}.
	 * <BR>
	 * <BR><i>Possible impacted JCL methods:</i>
	 * <BR>
	 * <BR>{@link Runtime#exec(String)}
	 * <BR>{@link Runtime#exec(String[])}
	 * <BR>{@link Runtime#exec(String, String[])}
	 * <BR>{@link Runtime#exec(String[], String[])}
	 * <BR>{@link Runtime#exec(String, String[], File)}
	 * <BR>{@link Runtime#exec(String[], String[], File)}
	 *
	 * @param cmdarray the command line to be executed
	 * @param envp     the set of environment properties to be used
	 * @param dir      the cwd
	 *
	 * @see FileTrampoline#execEvent(String[], String[], File)
	 */
	@Override
	protected final boolean execEvent(String[] cmdarray, String[] envp, File dir) {
		try {
			// Unlike the read and write events, exec is not gated on boot. Both checks signal
			// denial by throwing IOException, which is mapped to DENIED.
			deserialBackend.checkSystemAccess("java.lang.Runtime.exec()");
			// The JDK looks the executable up on the PATH of this process, not on the one it hands
			// to the new process, so the rules see the program that really starts.
			EnvironmentPropertiesContainer epc = EnvironmentPropertiesContainer.system();
			fileRuleExecUtils.checkExecRule(cmdarray, epc, dir);
		} catch (IOException denied) {
			return DENIED;
		}
		return ALLOWED;
	}

	/**
	 *
	 * <BR>======================================
	 * <BR>
	 * <BR>Returns true if exec operation is allowed.
	 * <BR>
	 * <BR>See also {@link FileTrampoline#execEvent(File)}.
	 * <BR>
	 * <BR><i>Possible impacted JCL methods:</i>
	 * <BR>
	 * <BR>{@link File#canExecute()}
	 * <BR>
	 *
	 * @param path file path to check execution for.
	 */
	@Override
	protected final boolean execEvent(File path) {
		// This uses only the exec rules, with no boot gate and no system-access check.
		return fileRuleExecUtils.checkCanExecRule(path);
	}

	@Override
	protected final boolean execEvent(ProcessBuilder builder) {
		try {
			deserialBackend.checkSystemAccess("java.lang.ProcessBuilder.start()");

			// A null directory is passed through as is; for ProcessBuilder it means the working
			// directory of this process.
			File dir = builder.directory();
			fileRuleExecUtils.checkExecRule(builder.command(), EnvironmentPropertiesContainer.system(), dir);

			// extract file name from Redirect
			if (IS_JAVA7_PLUS) {
				// A capacity of 3 covers the three streams: input, output and error.
				ArrayList<File> readPaths = new ArrayList(3), writePaths = new ArrayList(3);

				// Files are sorted by redirect type rather than by stream, so an APPEND redirect
				// on output lands in writePaths.
				addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectInput.invoke(builder));
				addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectOutput.invoke(builder));
				addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectError.invoke(builder));

				// This runs only after the command rule has passed. An IOException from it denies
				// the whole start.
				fileProtectionService.checkFileReadAndWriteRule(readPaths, writePaths);
			}

		} catch (IOException denied) {
			return DENIED;
		}
		return ALLOWED;
	}

	/**
	 * Permission setters need all three checks, evaluated in this order with short-circuit, so
	 * traversal is checked first.
	 */
	private final boolean isPathTraversalReadWriteAllowed(File file) {
		return pathTraversalEvent(file) && readEvent(file) && writeEvent(file);
	}

	/**
	 * Only redirects that name a file are recorded. PIPE and INHERIT give a null file and return
	 * early.
	 */
	private static void addRedirectFilePathToReadOrWritePaths(ArrayList<File> readPaths, ArrayList<File> writePaths, Object redirect) {
		File file = (File) redirectFile.invoke(redirect);

		if (file == null) {
			return;
		}

		Object type = redirectType.invoke(redirect);

		if (type == null) {
			return;
		}

		// toString() to avoid linkage issues with Java6
		String typeName = type.toString();

		// This compares the enum constant's name; APPEND is treated as a write, and any other type
		// is ignored.
		if (typeName.equals("READ")) {
			readPaths.add(file);
		} else if (typeName.equals("WRITE") || typeName.equals("APPEND")) {
			writePaths.add(file);
		}
	}

	/**
	 * SET-WRITEABLE
	 * <BR>================================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setWritable operation.
	 *
	 * @param file         the file to operate on
	 * @param writeable    access on/off switch for set operation on this file
	 * @param ownerAccess whether the access resolution shall be restricted to the file's owner
	 */
	private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_ZZ_Z = new MethodAccess<>("java/io/File.setWritable(ZZ)Z");

	@Override
	protected boolean setWritableImpl(File file, boolean writeable, boolean ownerAccess) {
		// On denial this returns false, the same value File uses to report that it could not
		// change the permission. The other setters below behave the same way.
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_WRITEABLE_ZZ_Z.invoke(file, Boolean.valueOf(writeable), Boolean.valueOf(ownerAccess));
		}

		return false;
	}

	/**
	 * SET-WRITEABLE
	 * <BR>================================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setWritable operation.
	 *
	 * @param file      the file to operate on
	 * @param writeable access on/off switch for set operation on this file
	 */
	private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_Z_Z = new MethodAccess<>("java/io/File.setWritable(Z)Z");

	@Override
	protected boolean setWritableImpl(File file, boolean writeable) {
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_WRITEABLE_Z_Z.invoke(file, Boolean.valueOf(writeable)).booleanValue();
		}

		return false;
	}

	/**
	 * SET-READABLE
	 * <BR>================================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setReadable operation.
	 *
	 * @param file         the file to operate on
	 * @param readable     access on/off switch for set operation on this file
	 * @param ownerAccess  whether the access resolution shall be restricted to the file's owner
	 */
	private static final MethodAccess<Boolean> FILE_SET_READABLE_ZZ_Z = new MethodAccess<>("java/io/File.setReadable(ZZ)Z");

	@Override
	protected boolean setReadableImpl(File file, boolean readable, boolean ownerAccess) {
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_READABLE_ZZ_Z.invoke(file, Boolean.valueOf(readable), Boolean.valueOf(ownerAccess));
		}

		return false;
	}

	/**
	 * SET-READABLE
	 * <BR>================================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setReadable operation.
	 *
	 * @param file         the file to operate on
	 * @param readable     access on/off switch for set operation on this file
	 */
	private static final MethodAccess<Boolean> FILE_SET_READABLE_Z_Z = new MethodAccess<>("java/io/File.setReadable(Z)Z");

	@Override
	protected boolean setReadableImpl(File file, boolean readable) {
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_READABLE_Z_Z.invoke(file, Boolean.valueOf(readable)).booleanValue();
		}

		return false;
	}

	/**
	 * SET-EXECUTABLE
	 * <BR>======================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setExecutable operation.
	 *
	 * @param file      the file to operate on
	 * @param execute   access on/off switch for set operation on this file
	 * @param ownerOnly enable for owner only
	 */
	private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_ZZ_Z = new MethodAccess<>("java/io/File.setExecutable(ZZ)Z");

	@Override
	protected boolean setExecutableImpl(File file, boolean execute, boolean ownerOnly) {
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_EXECUTABLE_ZZ_Z.invoke(file, Boolean.valueOf(execute), Boolean.valueOf(ownerOnly));
		}

		return false;
	}

	/**
	 * SET-EXECUTABLE
	 * <BR>======================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the setExecutable operation.
	 *
	 * @param file    the file to operate on
	 * @param execute access on/off switch for set operation on this file
	 */
	private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_Z_Z = new MethodAccess<>("java/io/File.setExecutable(Z)Z");

	@Override
	protected boolean setExecutableImpl(File file, boolean execute) {
		if (isPathTraversalReadWriteAllowed(file)) {
			return FILE_SET_EXECUTABLE_Z_Z.invoke(file, Boolean.valueOf(execute)).booleanValue();
		}

		return false;
	}

	/**
	 * CAN-EXECUTE
	 * <BR>==========================
	 * <BR>
	 * <BR>
	 * <BR>Returns the result of the canExecute operation.
	 *
	 * @param file the file to operate on
	 */
	private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<>("java/io/File.canExecute()Z");

	@Override
	protected boolean canExecuteImpl(File file) {
		// canExecute needs the traversal and read checks. Directories then skip the exec rule and
		// go straight to the real call.
		if (!pathTraversalEvent(file) || !readEvent(file)) {
			return false;
		}
		if (!file.isDirectory() && !this.execEvent(file)) {
			return false;
		}

		return FILE_CAN_EXECUTE.invoke(file).booleanValue();
	}

	private static final MethodAccess<Long> FILE_GET_TOTAL_SPACE = new MethodAccess<>("java/io/File.getTotalSpace()J");

	@Override
	protected long getTotalSpaceImpl(File file) {
		// On denial this reports 0, which File also returns when the path names no partition. The
		// free and usable space methods behave the same way.
		if (pathTraversalEvent(file) && readEvent(file)) {
			return FILE_GET_TOTAL_SPACE.invoke(file).longValue();
		}
		return 0L;
	}

	private static final MethodAccess<Long> FILE_GET_FREE_SPACE = new MethodAccess<>("java/io/File.getFreeSpace()J");
	@Override
	protected long getFreeSpaceImpl(File file) {
		if (pathTraversalEvent(file) && readEvent(file)) {
			return FILE_GET_FREE_SPACE.invoke(file).longValue();
		}
		return 0L;
	}

	private static final MethodAccess<Long> FILE_GET_USABLE_SPACE = new MethodAccess<>("java/io/File.getUsableSpace()J");
	@Override
	protected long getUsableSpaceImpl(File file) {
		if (pathTraversalEvent(file) && readEvent(file)) {
			return FILE_GET_USABLE_SPACE.invoke(file).longValue();
		}
		return 0L;
	}
}
