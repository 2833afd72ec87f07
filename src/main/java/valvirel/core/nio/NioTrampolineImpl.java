/*
 * Connects NIO file events to two protection services. Read and write checks wrap the path in a
 * java.io.File and ask FileProtectionService. Path-traversal checks go to
 * PathTraversalProtectionService. The isReadWrite overloads turn open options, given as a set or
 * an array, into a two-element {read, write} array by comparing option names.
 * makeNoSuchFileException builds a NoSuchFileException through a ConstructorAccess.
 */
package valvirel.core.nio;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import valvirel.core.file.FileProtectionService;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.trampolines.NioTrampoline;
import valvirel.core.utils.ConstructorAccess;

public final class NioTrampolineImpl extends NioTrampoline {
	/**
	 * The descriptor selects the constructor that takes one String, and newInstance(path) passes
	 * the path as that argument.
	 */
	private static final ConstructorAccess NEW_NO_SUCH_FILE_EXCEPTION =
		new ConstructorAccess("java/nio/file/NoSuchFileException.<init>(Ljava/lang/String;)V");
	private final PathTraversalProtectionService pathTraversalProtectionService;
	private final FileProtectionService fileProtectionService;
	private static final String READ = "READ";
	private static final String APPEND = "APPEND";
	private static final String WRITE = "WRITE";

	public NioTrampolineImpl(PathTraversalProtectionService pathTraversalProtectionService,
		FileProtectionService fileProtectionService) {
		this.pathTraversalProtectionService = pathTraversalProtectionService;
		this.fileProtectionService = fileProtectionService;
	}

	/**
	 * The rules match absolute paths, so a relative path is resolved as java.io resolves it.
	 */
	@Override
	protected boolean readEvent(String path) {
		return fileProtectionService.canReadFrom(new File(path));
	}

	@Override
	protected boolean writeEvent(String path) {
		return fileProtectionService.canWriteTo(new File(path));
	}

	@Override
	protected IOException makeNoSuchFileException(String path) {
		return (IOException) NEW_NO_SUCH_FILE_EXCEPTION.newInstance(path);
	}

	@Override
	protected boolean[] isReadWrite(Set<?> options) {
		// A null set and an empty set are both treated as a plain READ open.
		if (options == null || options.isEmpty()) { // default is READ only
			return new boolean[]{true, false};
		}
		boolean isRead = false;
		boolean isWrite = false;
		boolean hasWrite = false;
		for (Object option : options) {
			// Options are compared by toString, so StandardOpenOption.READ matches because its
			// name is "READ".
			String optionName = option.toString();
			if (optionName.equals(READ)) {
				isRead = true;
			} else if (optionName.equals(APPEND)) { // APPEND counts as read and write
				isRead = true;
				isWrite = true;
			} else { // some other open option
				// Every option other than READ and APPEND marks the file as written, for example
				// CREATE or TRUNCATE_EXISTING. Only WRITE itself sets hasWrite.
				hasWrite |= optionName.equals(WRITE);
				isWrite = true;
			}
		}
		// Without READ, WRITE or APPEND the file is opened for reading.
		return new boolean[]{isRead || !hasWrite, isWrite};
	}

	@Override
	protected boolean[] isReadWrite(Object[] options) {
		// This overload repeats the Set version's logic for arrays, and the two must be kept in
		// step.
		if (options == null || options.length == 0) { // default is READ only
			return new boolean[]{true, false};
		}
		boolean isRead = false;
		boolean isWrite = false;
		boolean hasWrite = false;
		for (Object option : options) {
			String optionName = option.toString();
			if (optionName.equals(READ)) {
				isRead = true;
			} else if (optionName.equals(APPEND)) { // APPEND counts as read and write
				isRead = true;
				isWrite = true;
			} else { // some other open option
				hasWrite |= optionName.equals(WRITE);
				isWrite = true;
			}
		}
		// Worked cases: {WRITE, CREATE} gives {false, true}, {CREATE} alone gives {true, true},
		// and {READ, WRITE} gives {true, true}.
		return new boolean[]{isRead || !hasWrite, isWrite};
	}

	@Override
	protected final boolean pathTraversalEvent(String filePath) {
		// The service both checks the path and carries out its configured action, and its boolean
		// is returned unchanged.
		return pathTraversalProtectionService.verifyAndApplyAction(filePath);
	}
}
