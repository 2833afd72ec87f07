package valvirel.core.sql;

/** Base interface for a generic parser token type.*/
interface Token {
	/** Returns {@code true} if this {@code Token} represents a comment segment of the SQL query. */
	boolean isComment();

	/** Returns {@code true} if this {@code Token} represents an unquoted token type essential for the structure of the query (e.g., the presence of parenthesis decide the logical grouping of many queries).*/
	boolean isUnquotedTokenType();

	/** Returns {@code true} if this {@code Token} represents something that is not yet recognized by the syntax verifier. */
	boolean isUnknownToken();
}
