/*
 * Shared verification logic for servlet output proxies: one HtmlLexerHandle is built at
 * construction, and each lexer Result is mapped to a CheckedResult that tells the subclass whether
 * to forward a write, skip it or hold it. Subclasses supply writeString to emit rewritten text
 * directly, verifyLineSeparator to check their line separator, and closeWriterOrStream for the
 * denial path. verifyln combines the check of a value with the check of the line separator that
 * follows it.
 */
package valvirel.core.servlet;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.tainting.TaintingService;
import valvirel.core.xss.XssBackend;

abstract class ServletOutputVerifier extends ObjectProxy
{
    private final static boolean
        ADD_NEWLINE = true;
    protected final static boolean
        NO_NEWLINE  = false;

    protected final String
        lineSeparator;

    protected final HtmlLexerHandle
        verifier;
    /**
     * When true, results that are not syntax mutations are allowed unchanged instead of being
     * rewritten or buffered.
     */
    private final boolean
        bufferlessLexing;

    protected ServletOutputVerifier(
            final boolean isDebug,
            final String contentType,
            final Object namespace,
            final String superType,
            final String[] superFaces,
            final String lineSeparator,
            final XssBackend xssBackend,
            final HttpRuleService httpRuleService,
            final TaintingService taintingService,
            final boolean bufferlessLexing,
            final ReloadableValue<String> byteEncodingCharset,
            final ReloadableValue<Boolean> disableByteLexing,
            final ReloadableValue<Boolean> disableNonASCIILexing,
            final StringDataWrapperFactory stringDataWrapperFactory)
    {
        super(namespace, superType, superFaces);
        // The reloadable settings are read once here, so later reloads do not affect a verifier
        // that already exists.
        this.verifier = HtmlLexerHandle.createVerifier(
            isDebug,
            contentType,
            xssBackend,
            httpRuleService,
            taintingService,
            byteEncodingCharset.getValue(),
            disableByteLexing.getValue(),
            disableNonASCIILexing.getValue(),
            stringDataWrapperFactory);
        this.lineSeparator   = lineSeparator;
        this.bufferlessLexing = bufferlessLexing;
    }

    protected abstract Object getServletOutput ();

    @SuppressWarnings("unused")
    public final Object getVerifiedOutput() { return getImpl(); }

    protected abstract void writeString (final String str);

    protected abstract boolean verifyLineSeparator ();

    protected abstract void closeWriterOrStream();

    protected CheckedResult checkResult(
            final Result result,
            final boolean newLine)
    {
        if(Result.PASS == result) {
            return CheckedResult.ALLOWED;
        } else if (!result.isSyntaxMutation()) {
            // With bufferless lexing the original write goes through even when the lexer modified
            // the data or reported it incomplete.
            if (bufferlessLexing) {
                return CheckedResult.ALLOWED;
            } else if(result.isModified()){
                // Rewritten data is emitted by the subclass itself, and CONSUMED tells the caller
                // not to forward the original write.
                writeString(result.getLexedData());
                // The separator is written only when newLine was requested and verifyLineSeparator
                // allows it.
                if (newLine && verifyLineSeparator()) // no syntax mutation, see above
                    writeString(lineSeparator);
                return CheckedResult.CONSUMED;
            } else if (Result.INCOMPLETE == result){
                return CheckedResult.BUFFERED;
            }
            // Reached only for a result that is not PASS, not a syntax mutation, not modified and
            // not INCOMPLETE; the self-test flags it when enabled, and otherwise the write is
            // allowed.
            BuiltInSelfTest.LEXING.failIfEnabled("this should never be reached");
            return CheckedResult.ALLOWED;
        } else {
            // A syntax mutation closes the output before DENIED is returned, so later writes go to
            // a closed stream.
            closeWriterOrStream();
            return CheckedResult.DENIED;
        }
    }


    protected boolean verifyln(final Result resultForValue) {
        final CheckedResult
            checkedValue = checkResult(resultForValue, ADD_NEWLINE);
        // A consumed value already had its separator handled inside checkResult, so the separator
        // is verified separately only when the value was not consumed; this check runs whether or
        // not the value was allowed.
        final boolean
            isCRLFAllowed = checkedValue.isConsumed() || verifyLineSeparator();
        return checkedValue.isAllowed() && isCRLFAllowed;
    }
}
