/*
 * Rejects input in which a tainted character falls on HTML tag syntax: the tag start, the tag
 * name, attribute names, the bounds of quoted values, the whitespace after unquoted values, tag
 * ends and close tags. Each callback checks its region against the taint sources given at
 * construction. On a hit it returns a syntax-mutation result anchored at the region start;
 * otherwise it returns PASS. The only state besides the sources is isTagClosed, which
 * consumeTagEnd and consumeCloseTag set.
 */
package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.tainting.TaintSource;

public class StrictXssConsumer extends HtmlTagConsumer {

    /**
     * Taint sources that every callback checks against; the set is stored exactly as it was passed
     * in.
     */
    protected final Set<TaintSource> taintSources;
    /**
     * Set to true by consumeTagEnd and consumeCloseTag; no method in this class sets it back to
     * false.
     */
    protected boolean isTagClosed;

    public StrictXssConsumer(Set<TaintSource> taintSources) {
        this.taintSources = taintSources;
    }

    @Override
    public void reset() {
    }

    @Override
    public Result consumeStartTag(DataWrapper wrapper, int startIndex) {
        // Only the single character at startIndex is tested, so a tainted tag opener fails on its
        // own.
        if (wrapper.isTainted(startIndex, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper wrapper, int startIndex, int endIndex, HtmlTagToken activeHtmlTag) {
        // One tainted character anywhere in the name region is enough to return a mutation.
        if (wrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeAttributeName(DataWrapper wrapper, int startIndex, int endIndex, HtmlTagToken activeHtmlTag) {
        // Fail for a tainted attribute name
        if (wrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }

        return Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper wrapper, int startIndex, int endIndex) {

        // Fails only when three things hold: the character at endIndex is whitespace, it is
        // tainted, and the first non-whitespace character after it is also tainted. Example: a
        // value ends at 5, tainted spaces sit at 5 and 6 and a tainted letter sits at 7;
        // skipWhitespace from 6 gives 7, so the result is a mutation. The value's own characters
        // are not tested here.
        if (LexerUtils.isWhitespace(wrapper, endIndex) && wrapper.isTainted(endIndex, taintSources)) {
            final int nonWhitespaceIndex = LexerUtils.skipWhitespace(wrapper, endIndex + 1);
            if (wrapper.isTainted(nonWhitespaceIndex, taintSources)) {
                return Result.syntaxMutation(wrapper, startIndex);
            }
        }

        return Result.PASS;
    }

    @Override
    public Result consumeQuotedAttributeValue(DataWrapper wrapper, int startIndex, int endIndex) {
        // The upper bound passed is endIndex - 1, one before the region end.
        if (wrapper.checkTaintedBounds(startIndex, endIndex - 1, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }

        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper wrapper, int startIndex, int endIndex, HtmlTagToken activeHtmlTag) {
        // A region of exactly two characters, for example startIndex 8 and endIndex 10, marks the
        // tag closed. The flag is set before the taint check, so it stays set even when a mutation
        // is returned.
        if (endIndex - startIndex == 2) {
            isTagClosed = true;
        }
        if (wrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeCloseTag(DataWrapper wrapper, int startIndex, int endIndex) {
        // Set before the taint check, so it is true even when this call returns a mutation.
        isTagClosed = true;
        if (wrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources)) {
            return Result.syntaxMutation(wrapper, startIndex);
        }

        return Result.PASS;
    }
}
