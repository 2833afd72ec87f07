/*
 * Classifies what starts at the wrapper's offset so the document lexer knows which token or
 * specialized lexer comes next. identify decides from at most three characters. Text starting with
 * "<!" goes to identifyMarkupDeclarationToken, which compares against the comment and DOCTYPE
 * prefixes. INCOMPLETE is returned whenever the chunk ends before the kind can be decided, so the
 * streaming lexer can buffer the tail.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;

/**
 * finds either an XML tag {@link HtmlTagLexer} or comment {@link HtmlCommentLexer} or a bogus comment
 * {@link HtmlBogusCommentLexer}.
 * 
 */
final class HtmlDocumentSyntaxTokenSelector {

    static HtmlDocumentSyntaxToken identify(DataWrapper wrapper) {
        int offset = wrapper.offset;
        if (wrapper.charAt(offset) == '<') {
            // At least three characters from '<' are needed; with fewer, INCOMPLETE is returned.
            if (offset + 2 < wrapper.end) {
                char c = wrapper.charAt(offset + 1);
                if (LexerUtils.isAsciiLetter(c)) {
                    return HtmlDocumentSyntaxToken.START_TAG;
                } else if (c == '/') {
                    if (LexerUtils.isAsciiLetter(wrapper.charAt(offset + 2))) {
                        return HtmlDocumentSyntaxToken.END_TAG;
                    }
                } else if (c == '!') {
                    return identifyMarkupDeclarationToken(wrapper);
                } else if (c != '?') {
                    return HtmlDocumentSyntaxToken.CONTENT;
                }
                // Reached by "<?" and by "</" followed by something other than a letter; for
                // example, "</1" becomes a bogus comment.
                return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
            } else {
                return HtmlDocumentSyntaxToken.INCOMPLETE;
            }
        } else {
            return HtmlDocumentSyntaxToken.CONTENT;
        }
    }

    /**
     * <p>
     * Markup declaration open is "'<!'".
     * This method identifies between {@linkplain HtmlCommentLexer comment},
     * {@linkplain HtmlDocTypeLexer doctype}, and
     * {@linkplain HtmlBogusCommentLexer bogus comment} tokens which all start with `"<!"`.
     * 
     * @param data
     * @return
     */
    private static HtmlDocumentSyntaxToken identifyMarkupDeclarationToken(DataWrapper data) {
        // Both prefixes share "<!", so only a count above 2 shows real progress toward either one.
        int guaranteedMatchLength = "<!".length();
        int matched = data.match(HtmlCommentLexer.START_OF_COMMENT);
        if (matched > guaranteedMatchLength) {
            // A full four-character match means a comment. A shorter match that still has data
            // after it becomes a bogus comment. A short match that reaches end is INCOMPLETE; for
            // example, a chunk ending in "<!-" gives 3 matched with offset + 3 equal to end.
            return matched == HtmlCommentLexer.START_OF_COMMENT_LENGTH ? HtmlDocumentSyntaxToken.COMMENT
                    : data.offset + matched < data.end ? HtmlDocumentSyntaxToken.BOGUS_COMMENT
                    : HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        // Matched without regard to case, so "<!doctype" is accepted as well.
        matched = data.matchIgnoreCase(HtmlDocTypeLexer.START_OF_DOCTYPE);
        if (matched > guaranteedMatchLength) {
            return matched == HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH ? HtmlDocumentSyntaxToken.DOCTYPE
                    : data.offset + matched < data.end ? HtmlDocumentSyntaxToken.BOGUS_COMMENT
                    : HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        // Any other "<!" text, where neither prefix matched past its first two characters, is a
        // bogus comment.
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
    }
}
