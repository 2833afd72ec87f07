package valvirel.core.servlet;

/**
 * BUFFERED answers false to all three checks below.
 */
enum CheckedResult {

	ALLOWED,
	BUFFERED,
	CONSUMED,
	DENIED;

	/*
		Check if this result has allowed the condition to be true.
	 */
	public boolean isAllowed() {
		return this == ALLOWED;
	}

	/*
		Check if this result has consumed the request doesn't allowing any more check.
	 */
	public boolean isConsumed() {
		return this == CONSUMED;
	}

	/*
		Check if this result has allowed the condition to be false.
	 */
	public boolean isDenied() {
		return this == DENIED;
	}
}
