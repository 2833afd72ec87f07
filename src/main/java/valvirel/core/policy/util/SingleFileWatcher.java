/*
 * Polls one file and tracks it as either absent (NEVER_MODIFIED) or present with a recorded
 * timestamp. Each check fires at most one event: DELETED when a known file vanishes, CREATED when
 * an absent one appears, MODIFIED when the timestamp differs.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;

public class SingleFileWatcher extends Watcher {

	/**
	 * A file missing at construction starts with this value, so its later appearance is reported
	 * as CREATED.
	 */
	private static final long NEVER_MODIFIED = -1;

	private File watchedFile;
	private long lastModified = NEVER_MODIFIED;


	public SingleFileWatcher(Set<FileEventListener> listeners, File fileToWatch, int defaultSleepTimeSec) {
		this(1000L * defaultSleepTimeSec, listeners, fileToWatch);
	}

	SingleFileWatcher(long sleepTime, Set<FileEventListener> listeners, File fileToWatch) {
		super(sleepTime, listeners);

		this.watchedFile = fileToWatch;
		if(watchedFile != null && watchedFile.exists()) {
			this.lastModified = watchedFile.lastModified();
		}
	}


	@Override
	public void checkForFileEvents() {

		WatchedFileEvent event = null;

		if(lastModified != NEVER_MODIFIED && !watchedFile.exists()) {
			event = WatchedFileEvent.DELETED;
			lastModified = NEVER_MODIFIED;
		} else if (lastModified == NEVER_MODIFIED && watchedFile.exists()) {
			event = WatchedFileEvent.CREATED;
			lastModified = watchedFile.lastModified();
		}
		else if(lastModified != NEVER_MODIFIED && watchedFile.exists()) {
			long modifiedTimeMilis = watchedFile.lastModified();
			// Any difference counts, so a timestamp moving backwards is also a modification.
			if(lastModified != modifiedTimeMilis) {
				event = WatchedFileEvent.MODIFIED;
				lastModified = modifiedTimeMilis;
			}
		}

		if(event != null) {
			fireEvent(watchedFile, event);
		}
	}
}
