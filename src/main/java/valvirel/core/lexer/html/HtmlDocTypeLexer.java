/*
 * Skips a DOCTYPE declaration up to and including the first '>', then unloads itself through
 * lexerState. If no '>' appears, the chunk is passed and the lexer stays loaded for the next
 * chunk. This lexer only runs after the token selector has matched the whole START_OF_DOCTYPE
 * prefix, without regard to case.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * <p>
 * Specialized lexer for document type declarations. DOCTYPE's start with
 * 
 * <pre>
 * &lt;!DOCTYPE
 * </pre>
 * 
 * and end with
 * 
 * <pre>
 * &gt;
 * </pre>
 */
final class HtmlDocTypeLexer extends SpecializedLexer {
    /** '<!DOCTYPE'. */
    static final String START_OF_DOCTYPE = "<!DOCTYPE";
    /**
     * The selector compares this length against its case-insensitive match count to tell a full
     * DOCTYPE prefix from a partial one.
     */
    static final int START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();

    private static final String END_OF_DOCTYPE = ">";
    private static final int END_OF_DOCTYPE_LENGTH = END_OF_DOCTYPE.length();
    private static final char END_OF_DOCTYPE_CHAR0 = END_OF_DOCTYPE.charAt(0);

    private final LexerState lexerState;

    HtmlDocTypeLexer(StringDataWrapperFactory stringDataWrapperFactory, LexerState lexerState) {
        super(stringDataWrapperFactory);
        this.lexerState = lexerState;
    }

    @Override
    public Result lex(DataWrapper wrapper) {
        int offset = wrapper.offset;
        int end = wrapper.end;

        // An empty remainder skips the search and passes with the offset unchanged at end.
        if (offset < end) {
            offset = wrapper.indexOf(END_OF_DOCTYPE_CHAR0, offset);
            if (offset >= 0) {
                wrapper.offset = offset + END_OF_DOCTYPE_LENGTH;
                // The offset points past '>', so the document lexer resumes just after the
                // declaration.
                return lexerState.unloadLexer(this, wrapper);
            }
        }
        wrapper.offset = end;
        return Result.PASS;
    }
}
