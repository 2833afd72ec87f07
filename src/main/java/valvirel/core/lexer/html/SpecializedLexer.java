package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * This class is the basis for a lexer that can be loaded and unloaded through
 * the {@link LexerState}, being notified each time.
 */
abstract class SpecializedLexer extends StreamingLexer {

    public SpecializedLexer(final StringDataWrapperFactory stringDataWrapperFactory) {
        super(stringDataWrapperFactory);
    }

    /**
     * Called after this lexer becomes the loaded one; a result other than PASS is passed back to
     * the caller of loadLexer.
     */
    protected Result loaded(final DataWrapper data) {
        // default: no-op
        return Result.PASS;
    }

    /**
     * Called after this lexer has been detached; the DataWrapper offset is where the lexer
     * stopped.
     */
    protected Result unloaded(final DataWrapper data) {
        // default: no-op
        return Result.PASS;
    }

}
