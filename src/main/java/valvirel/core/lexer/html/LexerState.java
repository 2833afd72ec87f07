/*
 * Tracks the single SpecializedLexer currently loaded. loadLexer stores the lexer before calling
 * its loaded hook. unloadLexer clears the slot before calling unloaded, so during that hook
 * getLoadedLexer already returns null.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;

class LexerState {

    private SpecializedLexer specializedLexer;

    Result loadLexer(final SpecializedLexer activeLexer, final DataWrapper data) {
        specializedLexer = activeLexer;
        return specializedLexer.loaded(data);
    }

    public StreamingLexer getLoadedLexer() {
        return specializedLexer;
    }

    Result unloadLexer(final SpecializedLexer lexerToUnload, final DataWrapper data) {
        specializedLexer = null;

        return lexerToUnload.unloaded(data);
    }

}
