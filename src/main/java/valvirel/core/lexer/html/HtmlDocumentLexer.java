package valvirel.core.lexer.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.CsrfConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer.html.consumer.StrictXssConsumer;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.servlet.CSRFInjector;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssBackend;

/**
 * Streaming lexer for HTML documents that delegates tags to registered {@link HtmlTagConsumer}s.
 */
public final class HtmlDocumentLexer extends StreamingLexer implements HtmlTagConsumersStore {

    private final Set<TaintSource> taintSources;
    private final LexerState lexerState;
    private final HtmlTagLexer defaultTagLexer;
    private final HtmlDocTypeLexer docTypeLexer;
    private final HtmlCommentLexer commentLexer;
    private final HtmlBogusCommentLexer bogusCommentLexer;

    private final ArrayList<HtmlTagConsumer> consumers;

    /**
     * Factory method to create and configure new HtmlDocumentLexer.
     * 
     * @param csrfInjector
     * @param httpRequestUri
     * @param taintSources
     * @param xssBackend
     * @param stringDataWrapperFactory
     * @return new and configured a HtmlDocumentLexer
     */
    public static HtmlDocumentLexer createHtmlDocumentLexer(CSRFInjector csrfInjector, String httpRequestUri,
            Set<TaintSource> taintSources, XssBackend xssBackend,
            StringDataWrapperFactory stringDataWrapperFactory) {
        HtmlDocumentLexer lexer = new HtmlDocumentLexer(stringDataWrapperFactory, taintSources);

        lexer.registerCsrfInjector(csrfInjector);
        HttpXssRuleWrapper xssRule = xssBackend.getXssRuleForUriOrDefault(httpRequestUri);
        // A missing rule is treated as safe injection being disabled, which selects the strict
        // consumer.
        boolean isXssSafeInjectionEnabled = xssRule == null ? false : xssRule.isSafeInjectionEnabled();
        // The CSRF injector is registered first, so the XSS verifier inserted at index 0 ends up
        // in front of it.
        lexer.registerTagVerifier(isXssSafeInjectionEnabled);

        return lexer;
    }

    /**
     * Configures all required lexers.
     * 
     * @param stringDataWrapperFactory
     * @param taintSources
     */
    /*package*/HtmlDocumentLexer(StringDataWrapperFactory stringDataWrapperFactory, Set<TaintSource> taintSources) {
        super(stringDataWrapperFactory);
        this.taintSources = taintSources;

        // init lexers
        this.lexerState = new LexerState();
        defaultTagLexer = new HtmlTagLexer(stringDataWrapperFactory, lexerState, this);

        // init list of consumers
        this.consumers = new ArrayList<HtmlTagConsumer>(2);

        docTypeLexer = new HtmlDocTypeLexer(stringDataWrapperFactory, lexerState);
        commentLexer = new HtmlCommentLexer(stringDataWrapperFactory, lexerState);
        bogusCommentLexer = new HtmlBogusCommentLexer(stringDataWrapperFactory, lexerState);
    }

    /**
     * Runs the loaded lexer, or picks a token when none is loaded, until some step stops passing
     * or no data is left.
     */
    @Override
    public Result lex(DataWrapper wrapper) {
        Result result;
        do {
            StreamingLexer nextLexer = lexerState.getLoadedLexer();
            // no lexer currently loaded
            if (nextLexer == null) {
                HtmlDocumentSyntaxToken nextToken = HtmlDocumentSyntaxTokenSelector.identify(wrapper);

                // parse next parse step
                result = parseNextToken(nextToken, wrapper);
            } else {
                // delegate to loaded lexer
                result = nextLexer.lex(wrapper);
            }
            // loop as long as lexers are finished with all pending data
            // and some data is not passed yet
            // such case can happen in the case of consecutive tags
        } while (Result.PASS == result && wrapper.available() > 0);

        return result;
    }

    @Override
    public List<HtmlTagConsumer> getHtmlTagConsumers() {
        return consumers;
    }

    private Result parseNextToken(HtmlDocumentSyntaxToken nextToken, DataWrapper wrapper) {
        switch (nextToken) {
        case START_TAG:
            return loadStartTagLexer(wrapper);
        case CONTENT:
            return parseContent(wrapper);
        case END_TAG:
            return loadEndTagLexer(wrapper);
        case COMMENT:
            return lexerState.loadLexer(commentLexer, wrapper);
        case BOGUS_COMMENT:
            return lexerState.loadLexer(bogusCommentLexer, wrapper);
        case DOCTYPE:
            return lexerState.loadLexer(docTypeLexer, wrapper);
        default:
            // INCOMPLETE tokens fall through to this branch and make the caller buffer from the
            // current offset.
            return Result.INCOMPLETE;
        }
    }

    private Result parseContent(DataWrapper wrapper) {
        // The search starts after offset, so a '<' at offset itself is passed as text and the loop
        // always advances.
        int startOfTag = wrapper.indexOf('<', wrapper.offset + 1);
        wrapper.offset = startOfTag >= 0 ? startOfTag : wrapper.end;
        return Result.PASS;
    }

    private Result loadEndTagLexer(DataWrapper wrapper) {
        int startCloseTag = wrapper.offset;
        // Name scanning starts after the two characters "</".
        int endOfName = parseTagName(wrapper, 2);
        if (endOfName == -1) {
            return Result.INCOMPLETE;
        }
        int endOfTagOffset = HtmlTagLexer.skipEndOfTag(wrapper, endOfName);
        if (endOfTagOffset == -1) {
            return Result.INCOMPLETE;
        }
        int startOfName = wrapper.offset + 2; // +2 is due to </tag
        HtmlTagToken token = HtmlTagToken.getHtmlTagToken(wrapper, startOfName, endOfName);

        // tell the lexer which tag name was parsed
        defaultTagLexer.setActiveTagToken(token);

        for (HtmlTagConsumer consumer : consumers) {
            Result result = consumer.consumeCloseTag(wrapper, startCloseTag, endOfTagOffset);
            // The first consumer that does not pass stops the chain, and its result is returned
            // without loading the tag lexer.
            if (Result.PASS != result) {
                return result;
            }
        }
        // tag name consumed, continue with the tag lexer
        wrapper.offset = endOfName;
        return lexerState.loadLexer(defaultTagLexer, wrapper);
    }

    /**
     * @param wrapper
     * @return result of processing the start tag
     */
    private Result loadStartTagLexer(DataWrapper wrapper) {
        // Start-tag consumers run before the name is parsed, so they may return before the name is
        // complete.
        for (HtmlTagConsumer consumer : consumers) {
            Result result = consumer.consumeStartTag(wrapper, wrapper.offset);
            if (Result.PASS != result) {
                return result;
            }
        }
        int endOfName = parseTagName(wrapper, 1);
        if (endOfName == -1) {
            return Result.INCOMPLETE;
        }
        int startOfName = wrapper.offset + 1;
        HtmlTagToken htmlTag = HtmlTagToken.getHtmlTagToken(wrapper, startOfName, endOfName);
        // tell the lexer which tag name was parsed
        defaultTagLexer.setActiveTagToken(htmlTag);

        for (HtmlTagConsumer consumer : consumers) {
            Result result = consumer.consumeTagName(wrapper, startOfName, endOfName, htmlTag);
            if (Result.PASS != result) {
                return result;
            }
        }
        // tag name consumed, continue with the tag lexer
        wrapper.offset = endOfName;
        return lexerState.loadLexer(defaultTagLexer, wrapper);
    }

    /**
     * parses tag name.
     * 
     * @param data
     * @param from
     *            position relative to the wrapper offset where the name starts
     * @return end Of Tag name, or -1 if the name is not terminated within the buffer
     */
    private static int parseTagName(DataWrapper data, int from) {
        int end, c;
        from += data.offset;
        end = data.end;
        for (; from < end; ++from) {
            // Any character above '>' can never end a name, so most name characters need only this
            // one compare.
            if ((c = data.charAt(from)) > '>') {
                // fast push
            } else if (c == '>' || c == ' ' || c == '/' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                return from;
            }
        }
        // An unterminated name makes the whole tag wait, and be buffered, until a later chunk.
        return -1;
    }

    /*package*/void registerTagVerifier(boolean isXssSafeInjectionEnabled) {
        HtmlTagConsumer htmlTagConsumer;
        if (isXssSafeInjectionEnabled) {
            htmlTagConsumer = new SafeTagXssConsumer(taintSources);
        } else {
            htmlTagConsumer = new StrictXssConsumer(taintSources);
        }
        // The XSS consumer always goes first, so it sees each tag before any other consumer.
        consumers.add(0, htmlTagConsumer);
    }

    /*package*/void registerCsrfInjector(CSRFInjector csrfInjector) {
        if (csrfInjector == null) {
            return;
        }
        CsrfConsumer consumer = new CsrfConsumer(csrfInjector);
        if (consumers.isEmpty()) {
            consumers.add(consumer);
        } else {
            // insert just before the last consumer
            consumers.add(consumers.size() - 1, consumer);
        }
    }

    /*package*/HtmlTagToken getActiveHtmlTag() {
        return defaultTagLexer.getActiveHtmlTag();
    }

}
