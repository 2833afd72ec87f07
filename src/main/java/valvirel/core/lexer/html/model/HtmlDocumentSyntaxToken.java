package valvirel.core.lexer.html.model;

/**
 * HTML document syntax tokens
 */
public enum HtmlDocumentSyntaxToken {
    START_TAG, // Start tag
    END_TAG,   // End Tag
    CONTENT,   // Content region
    DOCTYPE,   // doctype declaration
    COMMENT,
    BOGUS_COMMENT,
    /**
     * Covers a tag of any kind that was not completed.
     */
    INCOMPLETE //Incomplete tag of any type
}
