package valvirel.core.policy.util;

/**
 * The kinds of change a Watcher reports to its listeners.
 */
public enum WatchedFileEvent {
	/** File/Directory was freshly created */
	CREATED,

	/** File/Directory was deleted */
	DELETED,

	/** File Content Modified */
	MODIFIED
}
