package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssTokenVerifier;

/**
 * This consumer takes in account safe HTML tags: tainted data is allowed in them
 * as long as it does not mutate the tag syntax. Other tags are checked by
 * {@link StrictXssConsumer}.
 */
public class SafeTagXssConsumer extends StrictXssConsumer {

    private boolean isStartTagTainted;
    private boolean isTagNameTainted;
    private final XssTokenVerifier safeTokenVerifier = new XssTokenVerifier();

    public SafeTagXssConsumer(Set<TaintSource> sources) {
        super(sources);
        this.isStartTagTainted = false;
        this.isTagClosed = false;
    }

    @Override
    public void reset() {
        //Html injection can be done with more than one tag
        //do not reset properties in order to check each tag closed
        if(isTagClosed){
            this.isStartTagTainted = false;
            this.isTagNameTainted = false;
            this.isTagClosed = false;
        }
    }

    @Override
    public Result consumeStartTag(DataWrapper dataWrapper, int startIndex) {
        this.isStartTagTainted = dataWrapper.isTainted(startIndex, taintSources);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper dataWrapper, int startIndex, int endIndex, HtmlTagToken tagName) {
        // Computed before the safety check, so attribute checks can use it for every tag.
        this.isTagNameTainted = dataWrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources);
        if(safeTokenVerifier.isTagSafe(tagName)) {
            return Result.PASS;
        }
        return super.consumeTagName(dataWrapper, startIndex, endIndex, tagName);
    }

    @Override
    public Result consumeAttributeName(DataWrapper dataWrapper, int startIndex, int endIndex, HtmlTagToken htmlTagToken) {
        if (safeTokenVerifier.isTagSafe(htmlTagToken)
                && !safeTokenVerifier.isUnsafeAttribute(dataWrapper, startIndex, endIndex)
                && !safeTokenVerifier.isUnsafeEventHandler(dataWrapper, startIndex, endIndex)){
            // Reports a fully tainted attribute name that follows a tainted tag name in an
            // untainted start tag, because the injected text has extended the tag.
            if (!isStartTagTainted && isTagNameTainted && dataWrapper.checkFullyTainted(startIndex, endIndex, taintSources)) {
                //HTML point to consider #1
                return Result.syntaxMutation(dataWrapper, startIndex);
            }
            return Result.PASS;
        }
        return super.consumeAttributeName(dataWrapper, startIndex, endIndex, htmlTagToken);
    }

    @Override
    public Result consumeTagEnd(DataWrapper dataWrapper, int startIndex, int endIndex, HtmlTagToken tagTokenSource) {
        if (safeTokenVerifier.isTagSafe(tagTokenSource)) {
            // Rule : HTML start tag <> must be equal to HTML end tag </>
            // HTML keyword can be injected with many HTML tag in consequence the following rules can be modified
            if (endIndex - startIndex == 1) {
                if(isTagClosed) {
                    final int closeTag = dataWrapper.lastIndexOf("</", startIndex);
                    if (closeTag != -1
                            && dataWrapper.checkAtLeastOneTainted(closeTag, endIndex, taintSources) && !dataWrapper.checkFullyTainted(closeTag, endIndex, taintSources)) {
                        //HTML point to consider #2
                        return Result.syntaxMutation(dataWrapper, startIndex);
                    }
                } else if (isStartTagTainted && !dataWrapper.isTainted(startIndex, taintSources)
                        || !isStartTagTainted && dataWrapper.isTainted(startIndex, taintSources)) {
                    //HTML point to consider #3
                    return Result.syntaxMutation(dataWrapper, startIndex);
                }
            } else if (endIndex - startIndex == 2) {
                isTagClosed = true;
                if (isStartTagTainted && !dataWrapper.checkFullyTainted(startIndex, endIndex, taintSources)
                        || !isStartTagTainted && dataWrapper.checkAtLeastOneTainted(startIndex, endIndex, taintSources)) {
                    //HTML point to consider #4
                    return Result.syntaxMutation(dataWrapper, startIndex);
                }
            }
            return Result.PASS;
        }
        return super.consumeTagEnd(dataWrapper, startIndex, endIndex, tagTokenSource);
    }

    @Override
    public Result consumeCloseTag(DataWrapper dataWrapper, int startIndex, int endIndex) {
        isTagClosed = true;
        // The indices skip "</" and ">" so that only the tag name is looked up.
        if(safeTokenVerifier.isTagSafe(HtmlTagToken.getHtmlTagToken(dataWrapper, startIndex + 2, endIndex - 1))) {
            return Result.PASS;
        }
        return super.consumeCloseTag(dataWrapper, startIndex, endIndex);
    }
}
