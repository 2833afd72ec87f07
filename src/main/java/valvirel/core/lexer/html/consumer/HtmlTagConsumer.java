package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;

/**
 * Use this class as mini lexer. Consume specific HTML tag elements to make a
 * decision. All the methods return {@link Result} that must follow this
 * contract :
 * <ul>
 * <li>{@link Result#PASS} lets the lexing go on</li>
 * <li>Any other return stops the lexing and is returned by the lexer</li>
 * </ul>
 */
public abstract class HtmlTagConsumer {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    HtmlTagConsumer() {
    }

    /**
     * @param data The source path data
     * @param startIndex Index at which the HTML start tag begins
     * @return {@link Result}
     */
    public Result consumeStartTag(final DataWrapper data, final int startIndex) {
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex First index of the tag name
     * @param endIndex Index after the tag name
     * @param activeHtmlTag Tag name
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML start tag
     */
    public Result consumeTagName(final DataWrapper data, final int startIndex, final int endIndex, final HtmlTagToken activeHtmlTag) {
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex First index of the attribute name
     * @param endIndex Index after the attribute name
     * @param activeHtmlTag Tag the attribute belongs to
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML start tag
     */
    public Result consumeAttributeName(final DataWrapper data, final int startIndex, final int endIndex, final HtmlTagToken activeHtmlTag) {
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex First index of the unquoted attribute value
     * @param endIndex Index after the unquoted attribute value
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML start tag
     */
    public Result consumeUnquotedAttributeValue(final DataWrapper data, final int startIndex, final int endIndex) {
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex Index of the opening quote
     * @param endIndex Index after the closing quote
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML start tag
     */
    public Result consumeQuotedAttributeValue(final DataWrapper data, final int startIndex, final int endIndex) {
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex First index of the end of tag
     * @param endIndex Index after the end of tag
     * @param activeHtmlTag Tag name
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML start tag
     */
    public Result consumeTagEnd(final DataWrapper data, final int startIndex, final int endIndex, final HtmlTagToken activeHtmlTag) {
        // endIndex - startIndex is 1 for '>' and 2 for "/>", because HtmlTagLexer calls this with
        // those spans.
        return Result.PASS;
    }

    /**
     * @param data The source path data
     * @param startIndex First index of the HTML close tag
     * @param endIndex Index after the HTML close tag
     * @return The decision to allow the token or not and a potential puncture
     * to fix the HTML close tag
     */
    public Result consumeCloseTag(final DataWrapper data, final int startIndex, final int endIndex) {
        return Result.PASS;
    }

    /**
     * Reset all properties to initial state
     *
     */
    public abstract void reset();

}
