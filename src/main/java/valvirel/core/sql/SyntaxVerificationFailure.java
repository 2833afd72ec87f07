/*
 * Holds why syntax verification stopped, the query index where it aborted, and a text description.
 */
package valvirel.core.sql;

final class SyntaxVerificationFailure {
	final SyntaxVerificationResult reason;
	final int index;
	final String description;
	
	SyntaxVerificationFailure(SyntaxVerificationResult reason, int abortedIndex, String desc) {
		this.reason = reason;
		this.index = abortedIndex;
		this.description = desc;
	}
}
