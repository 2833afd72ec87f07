package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * <p>
 * Lexer for HTML comments. Comments start with
 * 
 * <pre>
 * &lt;!--
 * </pre>
 * 
 * and end with
 * 
 * <pre>
 * --&gt;
 * </pre>
 * 
 * or
 * 
 * <pre>
 * --!&gt;
 * </pre>
 * <p>
 * Double dashes inside comments are allowed; the comment ends at the first end sequence.
 */
public final class HtmlCommentLexer extends SpecializedLexer {
    /** '<!--' */
    // CSOFF
    public static final String START_OF_COMMENT = "<!--";
    public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();

    /** '-->' */
    public static final String END_OF_COMMENT = "-->";
    public static final int END_OF_COMMENT_LENGTH = END_OF_COMMENT.length();
    private static final char END_OF_COMMENT_CHAR0 = END_OF_COMMENT.charAt(0);
    private static final String END_OF_BANG_COMMENT = "--!>";
    private static final int END_OF_BANG_COMMENT_LENGTH = END_OF_BANG_COMMENT.length();
    // CSON

    private final LexerState lexerState;

    HtmlCommentLexer(StringDataWrapperFactory stringDataWrapperFactory, LexerState lexerState) {
        super(stringDataWrapperFactory);
        this.lexerState = lexerState;
    }

    @Override
    public Result lex(DataWrapper wrapper) {
        int offset = wrapper.offset;
        int end = wrapper.end;

        // check for end of comment
        while (offset < end) {

            // seek next '-' that may start "-->"
            offset = wrapper.indexOf(END_OF_COMMENT_CHAR0, offset);

            if (offset >= 0) {
                // Fewer than three characters remain after this dash, so the tail is buffered from
                // the dash on, so that a "-->" split across chunks is still found.
                if (offset + END_OF_COMMENT_LENGTH > end) {
                    return incompleteAtOffset(wrapper, offset);
                }

                char c = wrapper.charAt(offset + 1);
                if (c == '-') {
                    c = wrapper.charAt(offset + 2);
                    if (c == '>') {
                        return fullMatchEndOfComment(wrapper, offset + END_OF_COMMENT_LENGTH);
                    } else if (c == '!') {
                        // For "--!" the fourth character is needed as well; if it lies past end,
                        // the text is buffered just as for a short "-->".
                        if (offset + 3 < end) {
                            if (wrapper.charAt(offset + 3) == '>') {
                                return fullMatchEndOfComment(wrapper, offset + END_OF_BANG_COMMENT_LENGTH);
                            }
                            // "--!" without '>' cannot start an end sequence at any of these
                            // positions, so all three are skipped.
                            offset += 3;
                        } else {
                            return incompleteAtOffset(wrapper, offset);
                        }
                    } else {
                        // Only one character is skipped, because the second dash may begin a real
                        // "-->", as in "--->".
                        offset += 1;
                    }
                } else {
                    offset += 1;
                }
            } else {
                // buffer can be emptied
                wrapper.offset = end;
                return Result.PASS;
            }
        }
        wrapper.offset = end;
        return Result.PASS;
    }

    private Result incompleteAtOffset(DataWrapper wrapper, int offset) {
        // reset offset to position where the end of comment might start
        wrapper.offset = offset;
        return Result.INCOMPLETE;
    }

    private Result fullMatchEndOfComment(DataWrapper wrapper, int offset) {
        wrapper.offset = offset;
        return lexerState.unloadLexer(this, wrapper);
    }
}
