package valvirel.core.lexer.html.model;

public enum HtmlAttributeToken {
    /**
     * Attributes that have a URL for their value
     */
    SRC("src"),
    /**
     * Values of these attributes are URLs.
     */
    HREF("href"),
    ACTION("action"),
    /**
     * METHOD is kept here to be stored with ACTION for forms, though its value is not a URL.
     */
    METHOD("method"); //Technically not a URL

    public final String keyword;

    HtmlAttributeToken(String keyword) {
        this.keyword = keyword;
    }
}
