/*
 * Polls a directory on the Watcher thread and turns differences between successive filtered
 * listings into file events. The constructor records the last-modified time of each accepted
 * entry, so files present at start are never reported as created. Each check compares a fresh
 * listing with that map and updates it. At most one event fires per poll, for the last change
 * found. A missing or unlistable directory reads as empty, so every known entry is then dropped as
 * deleted.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import valvirel.core.policy.PolicyFileUtils;

public class DirWatcher extends Watcher {

	private static final File [] NO_FILES = new File[0];
	/**
	 * Accepts what PolicyFileUtils calls a valid policy file, plus any name ending in .zip in any
	 * letter case.
	 */
	public static final FileFilter VALID_ARMR_OR_ZIP_FILES_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return PolicyFileUtils.isValidArmrFile(pathname) || isZipFile(pathname);
		}
	};

	private final File dir;
	private final FileFilter fileFilter;
	/**
	 * Holds the entries from the last listing with their last-modified values; it is both the
	 * change baseline and the record of which files exist.
	 */
	private final Map<File, Long> watchedFilesLastModified = new HashMap<File, Long>();


	public DirWatcher(
			Set<FileEventListener> listeners,
			File rulesDir,
			FileFilter fileFilter,
			int defaultSleepTimeSec) {
		// Seconds become milliseconds, e.g. 5 gives 5000; the long literal keeps large values from
		// overflowing int.
		this(1000L * defaultSleepTimeSec, listeners, rulesDir, fileFilter);
	}

	protected DirWatcher(
			long sleepTime,
			Set<FileEventListener> listeners,
			File rulesDir,
			FileFilter fileFilter) {
		super(sleepTime, listeners);

		if (rulesDir == null) {
			throw new IllegalArgumentException("DirWatcher can only watch a directory");
		}
		this.dir = rulesDir;

		if (fileFilter == null) {
			throw new NullPointerException("fileFilter can not be null");
		}
		this.fileFilter = fileFilter;

		for(File existingFileEntry : getExistingFileEntriesFromDir()) {
			watchedFilesLastModified.put(existingFileEntry, existingFileEntry.lastModified());
		}
	}


	@Override
	protected void checkForFileEvents() {
		File anyChangedFile = null;
		WatchedFileEvent anyFileEventKind = null;
		final File[] existingFileEntries = getExistingFileEntriesFromDir();

		// check if deletions happened
		Set<File> deletedFilesCopy = new HashSet<File>(watchedFilesLastModified.keySet());
		deletedFilesCopy.removeAll(Arrays.asList(existingFileEntries));
		for(File deleted : deletedFilesCopy) {
			anyChangedFile = deleted;
			anyFileEventKind = WatchedFileEvent.DELETED;
			// Removing here is allowed because the loop runs over the copy, not over the map's key
			// set.
			watchedFilesLastModified.remove(deleted);
		}

		for(File existingFile : existingFileEntries) {
			if(watchedFilesLastModified.containsKey(existingFile)) {

				// file already seen. has modification happened?
				long lastModified = existingFile.lastModified();
				if(watchedFilesLastModified.get(existingFile) != lastModified) {
					anyChangedFile = existingFile;
					anyFileEventKind = WatchedFileEvent.MODIFIED;
					watchedFilesLastModified.put(existingFile, lastModified);
				}
			} else {
				// new file created
				anyChangedFile = existingFile;
				anyFileEventKind = WatchedFileEvent.CREATED;
				watchedFilesLastModified.put(existingFile, existingFile.lastModified());
			}
		}

		// Several changes in one poll collapse into one call, e.g. deleting A and creating B fires
		// only CREATED for B.
		if (anyChangedFile != null) {
			fireEvent(anyChangedFile, anyFileEventKind);
		}
	}

	private File [] getExistingFileEntriesFromDir() {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles(fileFilter);
			// listFiles returns null on an I/O error, which is treated like an empty directory.
			return files != null ? files : NO_FILES;
		}

		return NO_FILES;
	}

	private static boolean isZipFile(File file) {
		String zipExtension = ".zip";
		String fileName = file.getName();
		// Locale.ROOT keeps lower-casing independent of the default locale, so "A.ZIP" matches.
		return (fileName.length() >= zipExtension.length()) &&
				(fileName.toLowerCase(Locale.ROOT).endsWith(zipExtension));
	}

}
