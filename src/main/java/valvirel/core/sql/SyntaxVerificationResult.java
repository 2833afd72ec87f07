package valvirel.core.sql;

/**
 * isSafe tells whether a result lets the query through; LEXICAL_ERROR counts as safe even though
 * validation failed.
 */
public enum SyntaxVerificationResult {
	/** The query has passed validation and appears safe from injection. */
	VALID(true),
	/** The query has failed validation by containing an unknown token (e.g., can't be tokenized). */
	LEXICAL_ERROR(true),
	/** The query has failed validation by containing an imbalance of unquoted token types (e.g., too many open parenthesis). */
	SYNTAX_OVERFLOW(false),
	/** The query has failed validation by containing an imbalance of tainted unquoted token types (e.g., too many closed parenthesis). */
	SYNTAX_UNDERFLOW(false);

	private final boolean safe;
	SyntaxVerificationResult(boolean isSafe) {
		this.safe = isSafe;
	}
	
	public final boolean isSafe() {
		return safe;
	}
}
