/*
 * Skips a bogus comment body by moving the offset to the first '>' and then handing control back
 * through lexerState.unloadLexer. If no '>' appears, the whole chunk is passed and the lexer stays
 * loaded for the next chunk. The terminator is a single character and cannot be split across
 * chunks, so this lexer never returns INCOMPLETE.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * <p>
 * Specialized lexer that consumes bogus comments.
 * <p>
 * A bogus comment ends at the next <code>"&gt;"</code>.
 */
final class HtmlBogusCommentLexer extends SpecializedLexer {
    // CSOFF
    private static final String END_OF_BOGUS_COMMENT = ">";
    private static final int END_OF_BOGUS_COMMENT_LENGTH = END_OF_BOGUS_COMMENT.length();
    private static final char END_OF_BOGUS_COMMENT_CHAR0 = END_OF_BOGUS_COMMENT.charAt(0);
    // CSON

    private final LexerState lexerState;

    HtmlBogusCommentLexer(StringDataWrapperFactory stringDataWrapperFactory, LexerState lexerState) {
        super(stringDataWrapperFactory);
        this.lexerState = lexerState;
    }

    @Override
    public Result lex(DataWrapper wrapper) {
        int offset = wrapper.offset;
        int end = wrapper.end;

        if (offset < end) {
            offset = wrapper.indexOf(END_OF_BOGUS_COMMENT_CHAR0, offset);
            if (offset >= 0) {
                // Places the offset just past '>' so the terminator belongs to the comment.
                wrapper.offset = offset + END_OF_BOGUS_COMMENT_LENGTH;
                return lexerState.unloadLexer(this, wrapper);
            }
        }
        // With no terminator yet, the rest of the chunk is still comment text and can be passed
        // on.
        wrapper.offset = end;
        return Result.PASS;
    }
}
