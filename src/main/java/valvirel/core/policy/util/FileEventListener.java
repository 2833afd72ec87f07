package valvirel.core.policy.util;

import java.io.File;
import java.util.EventListener;

/**
 * Listens to files in the file system
 * and triggers an event on changes of any file
 */
public interface FileEventListener extends EventListener {

	/**
	 * Invoked when a file is changed
	 */
	void fileChanged(File changedFile, WatchedFileEvent event);

}
