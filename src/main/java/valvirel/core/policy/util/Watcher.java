/*
 * Runs a subclass's checkForFileEvents on one daemon thread every sleepTime milliseconds, sleeping
 * before each check. Listeners are called on that thread, in the set's iteration order.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;

public abstract class Watcher implements Runnable {

	private final long sleepTime;

	private final Set<FileEventListener> listeners;

	private Thread watcherThread;


	protected Watcher(long sleepTime, Set<FileEventListener> listeners) {
		this.sleepTime = sleepTime;
		this.listeners = listeners;
	}


	public void startWatching() {
		if(watcherThread != null) {
			// already watching
			return;
		}

		watcherThread = new Thread(this);
		watcherThread.setDaemon(true);
		watcherThread.start();
	}
	
	public void stopWatching() {
		if(watcherThread != null) {
			// An interrupt that lands during a check leaves the flag set, so the next sleep throws
			// at once and run exits.
			watcherThread.interrupt();
			try {
				// Waits for the loop to end, so no check runs after stopWatching returns.
				watcherThread.join();
			} catch (InterruptedException e) {
				// safe to ignore
			}
			watcherThread = null;
		}
	}

	@Override
	public final void run() {
		while(true) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// just stop watching
				break;
			}

			checkForFileEvents();
		}
	}
	
	
	protected abstract void checkForFileEvents();
	
	
	protected final void fireEvent(File file, WatchedFileEvent event) {
		for(FileEventListener listener : listeners) {
			listener.fileChanged(file, event);
		}
	}
}
