package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.model.HtmlTagAttributeSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;

/**
 * This SpecializedLexer consumes the attributes and the end of an HTML start tag
 * and passes each part to the registered {@link HtmlTagConsumer}s.
 */
final class HtmlTagLexer extends SpecializedLexer {
    /**
     * Written as a constant so that the tag-end check and the backward look in unloaded agree on
     * both text and length (2).
     */
    private static final String SELF_CLOSING_TAG_END = "/>";
    private static final int SELF_CLOSING_TAG_END_LENGTH = SELF_CLOSING_TAG_END.length();
    private HtmlTagToken activeHtmlTag;
    private final LexerState lexerState;
    private final HtmlTagConsumersStore htmlTagConsumersStore;
    private HtmlTagAttributeSyntaxToken lastToken;

    HtmlTagLexer(StringDataWrapperFactory stringDataWrapperFactory, final LexerState lexerState,
            final HtmlTagConsumersStore htmlTagConsumers) {
        super(stringDataWrapperFactory);
        this.lexerState = lexerState;
        this.htmlTagConsumersStore = htmlTagConsumers;
    }

    @Override
    public Result lex(final DataWrapper data) {
        // PASS is also returned when the buffer is empty, so an empty chunk is never reported as
        // incomplete.
        Result result = Result.PASS;

        if (data.available() > 0) {
            // skip spaces and potential last tag closing forward slashes
            int firstChar;
            // Loop past whitespace and stray '/' characters so that the token that follows starts
            // on a significant character.
            while (true) {
                firstChar = LexerUtils.skipWhitespace(data, data.offset);
                data.offset = firstChar;
                // Everything that is left is whitespace or slashes; there is nothing to tokenize
                // until more data arrives.
                if (firstChar == data.end) {
                    return Result.PASS;
                }
                // Stop at any character other than '/', and also at a '/' in the last position of
                // the buffer, so that a possible "/>" split across chunks is not dropped.
                if (data.charAt(firstChar) != '/'
                        || firstChar + 1 >= data.end) {
                    break;
                }
                // A lone '/' (for example in "a / b") is skipped, because it is neither an
                // attribute nor the end of the tag.
                data.offset = ++firstChar;
            }

            final HtmlTagAttributeSyntaxToken nextToken = identifyNextToken(data);

            result = parseNextToken(nextToken, data);
            // The token is recorded only after a successful parse, so an INCOMPLETE token is
            // identified again from the same offset once more data arrives.
            if (Result.PASS == result) {
                lastToken = nextToken;
            }
        }

        return result;
    }

    @Override
    public Result loaded(DataWrapper data) {
        // A fast path is used only for untainted data that has no tag of interest; if the closing
        // '>' is found, the lexer unloads at once and the consumers are never called.
        if (null == data.getTaintData() && null == activeHtmlTag && rapidParseToEnd(data, data.offset)) {
            return lexerState.unloadLexer(this, data);
        }

        // a previous observed tag name has not ended and we need the next attribute name
        lastToken = HtmlTagAttributeSyntaxToken.TAG_NAME;
        return Result.PASS;
    }

    @Override
    public Result unloaded(DataWrapper data) {
        // Looks back two characters from the offset for "/>"; the active tag is cleared only when
        // the tag closed itself.
        int indexOfSelfClosingTagEnd = data.offset - SELF_CLOSING_TAG_END_LENGTH;
        if (indexOfSelfClosingTagEnd >= 0
                && data.startsWith(SELF_CLOSING_TAG_END, indexOfSelfClosingTagEnd)) {
            activeHtmlTag = null;
        }

        // Consumers are reset on every unload, whether or not the tag was self-closing.
        for (final HtmlTagConsumer consumers : htmlTagConsumersStore.getHtmlTagConsumers()) {
            consumers.reset();
        }

        return Result.PASS;
    }

    /**
     * Chooses the next token type from the previous one. It returns null when the last token was
     * END_OF_TAG, which parseNextToken cannot switch on.
     */
    private HtmlTagAttributeSyntaxToken identifyNextToken(final DataWrapper data) {
        HtmlTagAttributeSyntaxToken nextToken = null;

        // After a name, the next token is an '=', the end of the tag, or another boolean-style
        // attribute name.
        if (lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME) {
            if (isAttributeEquals(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.EQUALS;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (null == nextToken) {
                    nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        } else if (lastToken == HtmlTagAttributeSyntaxToken.EQUALS) {
            if (isQuotedAttributeValue(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.QUOTED_ATTRIBUTE_VALUE;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (null == nextToken) {
                    nextToken = HtmlTagAttributeSyntaxToken.UNQUOTED_ATTRIBUTE_VALUE;
                }
            }
        } else if (lastToken != HtmlTagAttributeSyntaxToken.END_OF_TAG) {
            if (isAttributeEquals(data, data.offset)) {
                nextToken = HtmlTagAttributeSyntaxToken.EQUALS_WITHOUT_NAME;
            } else {
                nextToken = identifyEndOfTagToken(data);
                if (null == nextToken) {
                    nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
                }
            }
        }

        return nextToken;
    }

    private Result parseNextToken(final HtmlTagAttributeSyntaxToken nextToken, final DataWrapper data) {
        switch (nextToken) {
            case TAG_NAME:
                // this lexer does not consume the tag name
                return Result.PASS;
            case ATTRIBUTE_NAME:
                return parseAttributeName(data);
            case EQUALS:
            case EQUALS_WITHOUT_NAME:
                data.moveOffset(1);
                return Result.PASS;
            case UNQUOTED_ATTRIBUTE_VALUE:
                return parseUnquotedAttributeValue(data);
            case QUOTED_ATTRIBUTE_VALUE:
                return parseQuotedAttributeValue(data);
            case END_OF_TAG:
                return parseEndOfTag(data);
            default:
                // Reached for INCOMPLETE, which identifyEndOfTagToken returns when a '/' is the
                // last buffered character.
                return Result.INCOMPLETE;
        }
    }

    /**
     * @param data The request data to lex
     * @param offset Offset in data at which the potential end tag '&gt;' or
     * '/&gt;' may be starting
     * @return -1 if the end tag can't be validated because it is at the end of
     * the buffer, else the next index after the end tag
     */
    static int skipEndOfTag(final DataWrapper data, int offset) {
        // With a trailing '/', the returned index moves one past the '/', so a lone '/' followed
        // by something other than '>' still counts as consumed. Example: for "/x" at offset 0 the
        // result is 1.
        char c = data.charAt(offset);
        if (c == '/') {
            if (++offset >= data.end) {
                return -1;
            }
            c = data.charAt(offset);
        }

        // For ">" at offset i the result is i + 1, and for "/>" it is i + 2. When neither is
        // present and there is no '/', the result is the unchanged offset, which callers read as
        // "no end of tag".
        return c == '>' ? ++offset : offset;
    }

    private Result parseAttributeName(final DataWrapper data) {
        int startAttributeName = data.offset;
        // The name runs up to '=', '/', whitespace or an end of tag. If no delimiter is buffered,
        // nothing is consumed and the result is INCOMPLETE.
        int i = startAttributeName;
        final int end = data.end;

        for (; i < end; i++) {
            int endOfTag = skipEndOfTag(data, i);
            if (endOfTag < 0) {
                return Result.INCOMPLETE;
            }
            char c = data.charAt(i);
            if (endOfTag > i || c == '=' || c == '/' || LexerUtils.isWhitespace(data, i)) {
                break;
            }
        }
        // The name may continue in the next chunk, so its consumers are not notified yet.
        if (i >= end) {
            return Result.INCOMPLETE;
        }

        data.offset = i;
        for (final HtmlTagConsumer consumers : htmlTagConsumersStore.getHtmlTagConsumers()) {
            final Result result = consumers.consumeAttributeName(data, startAttributeName, data.offset, activeHtmlTag);
            if (Result.PASS != result) {
                return result;
            }
        }

        return Result.PASS;
    }

    private Result parseUnquotedAttributeValue(final DataWrapper data) {
        int startAttributeValue = data.offset;
        // Scanning starts one character after the start, so the value always holds at least one
        // character, even when that character is a delimiter.
        int i = startAttributeValue + 1;
        final int end = data.end;

        for (; i < end; i++) {
            int endOfTag = skipEndOfTag(data, i);
            if (endOfTag < 0) {
                // The offset is set back to the start of the value, so the whole value is scanned
                // again once more data arrives, as in the name case.
                data.offset = startAttributeValue;
                return Result.INCOMPLETE;
            }
            if (endOfTag > i || LexerUtils.isWhitespace(data, i)) {
                break;
            }
        }
        if (i >= end) {
            return Result.INCOMPLETE;
        }

        data.offset = i;
        for (final HtmlTagConsumer consumers : htmlTagConsumersStore.getHtmlTagConsumers()) {
            final Result result = consumers.consumeUnquotedAttributeValue(data, startAttributeValue, data.offset);
            if (Result.PASS != result) {
                return result;
            }
        }

        return Result.PASS;
    }

    private Result parseQuotedAttributeValue(final DataWrapper data) {
        final int startAttributeValue = data.offset;
        final char startAttributeValueChar = data.charAt(startAttributeValue);
        final int end = data.end;
        int i = startAttributeValue + 1;
        // The closing quote must match the opening one, so the other quote character may appear
        // inside the value. HTML escapes are not interpreted.
        for (; i < end; i++) {
            if (data.charAt(i) == startAttributeValueChar) {
                // end of quoted value attribute is reached
                data.offset = i + 1;
                for (final HtmlTagConsumer consumers : htmlTagConsumersStore.getHtmlTagConsumers()) {
                    final Result result = consumers.consumeQuotedAttributeValue(data, startAttributeValue,
                            data.offset);
                    if (Result.PASS != result) {
                        return result;
                    }
                }

                return Result.PASS;
            }
        }

        // Without the closing quote the offset is not moved, so the whole value is scanned again
        // with more data.
        return Result.INCOMPLETE;
    }

    private Result parseEndOfTag(final DataWrapper data) {
        final int startEndOfTagOffset = data.offset;
        final int endOfTagOffset = skipEndOfTag(data, data.offset);
        if (endOfTagOffset < 0) {
            return Result.INCOMPLETE;
        }

        // The offset is moved before the consumers run, so endIndex covers one or two characters;
        // SafeTagXssConsumer depends on that length.
        data.offset = endOfTagOffset;
        for (final HtmlTagConsumer consumers : htmlTagConsumersStore.getHtmlTagConsumers()) {
            final Result result = consumers.consumeTagEnd(data, startEndOfTagOffset, data.offset, activeHtmlTag);
            if (Result.PASS != result) {
                return result;
            }
        }

        // A finished start tag always unloads this lexer, but only after every consumer has
        // returned PASS.
        return lexerState.unloadLexer(this, data);
    }


    /**
     * @return {@link HtmlTagAttributeSyntaxToken#INCOMPLETE} if expected token
     * is not consumable with the current data; {@link HtmlTagAttributeSyntaxToken#END_OF_TAG}
     * if '&gt;'  or '/&gt;' is found; <code>null</code> otherwise
     */
    private static HtmlTagAttributeSyntaxToken identifyEndOfTagToken(final DataWrapper data) {
        int offset = data.offset;
        final int endOfTagOffset = skipEndOfTag(data, offset);
        if (endOfTagOffset > offset) {
            return HtmlTagAttributeSyntaxToken.END_OF_TAG;
        }
        if (endOfTagOffset < 0) {
            return HtmlTagAttributeSyntaxToken.INCOMPLETE;
        }

        return null;
    }

    private boolean isAttributeEquals(DataWrapper data, int offset) {
        return data.charAt(offset) == '=';
    }

    private boolean isQuotedAttributeValue(DataWrapper data, int offset) {
        return data.charAt(offset) == '\'' || data.charAt(offset) == '"';
    }

    /**
     * Rapidly parse up to the end of tag, skipping quoted attribute values.
     *
     * @param data DataWrapper to parse
     * @param offset Offset to start parsing
     * @return <code>true</code> if end tag was found, with the data offset moved
     * past it, <code>false</code> otherwise
     */
    private static boolean rapidParseToEnd(DataWrapper data, int offset) {
        // Scans only for '>' outside quotes; quotes count only when they directly follow an '='
        // and optional whitespace.
        while (offset < data.end) {
            char c = data.charAt(offset);
            if (c == '=') {
                // skip the equals and the whitespace after it
                while (++offset < data.end) {
                    c = data.charAt(offset);
                    // Every character at or below 0x20 is treated as whitespace here, including
                    // control characters.
                    if (c > 0x20) { // space
                        break;
                    }
                }

                // skip quoted attribute values
                if (c == '\"' || c == '\'') {
                    int quoterOffset = data.indexOf(c, offset + 1);
                    // An unclosed quote moves the scan to the end of the buffer, so the method
                    // returns false and the full lexer takes over.
                    offset = quoterOffset >= 0 ? quoterOffset : data.end; // search to the end of everything
                } else if (c == '>') {
                    // this tag has the end of tag at it; we can feed and don't care about a specialised lexer
                    data.offset = offset + 1;
                    return true;
                }
            } else if (c == '>') {
                // this tag has the end of tag at it; we can feed and don't care about a specialised lexer
                data.offset = offset + 1;
                return true;
            }
            offset++;
        }
        return false;
    }

    void setActiveTagToken(HtmlTagToken activeHtmlTag) {
        this.activeHtmlTag = activeHtmlTag;
    }

    HtmlTagToken getActiveHtmlTag() {
        return activeHtmlTag;
    }
}
