/*
 * Rewrites HTML output so links, frame sources and forms carry a CSRF token. Attribute names pick
 * which attribute is active, and the next value is handled by that attribute: URLs from href and
 * src may be rewritten in place, while form method and action values are stored. At the end of a
 * form start tag, the stored pair decides whether a hidden token input is injected. The form store
 * is then cleared for the next tag.
 */
package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.FormTagAttributeStore;
import valvirel.core.lexer.html.model.HtmlAttributeToken;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.servlet.CSRFHttpMethod;
import valvirel.core.servlet.CSRFInjector;

/**
 * This consumer changes the request to include CSRF token.
 * <ul>
 *  <li>Replaces the link url by CSRF link if injectable </li>
 *  <li>Replaces the src url by CSRF link if injectable</li>
 *  <li>Injects the CSRF token as hidden field if the form is injectable</li>
 * </ul>
 */
public class CsrfConsumer extends HtmlTagConsumer {
    private final CSRFInjector csrfInjector;

    /**
     * Collects the method and action of the form tag being lexed. It is cleared at every tag end
     * and on reset.
     */
    protected FormTagAttributeStore formTagStore = new FormTagAttributeStore();
    /**
     * Attribute whose value the next consume call will handle, or null to ignore that value.
     */
    protected HtmlAttributeToken activeHtmlAttribute;
    /**
     * Set while the tag being lexed is a close tag, whose end must not inject a token.
     */
    private boolean isCloseTag;

    public CsrfConsumer(CSRFInjector csrfInjector) {
        this.csrfInjector = csrfInjector;
    }

    @Override
    public Result consumeAttributeName(final DataWrapper data, final int startIndex, final int endIndex, final HtmlTagToken activeHtmlTag) {
        // A null tag, meaning the tag name is not known, leaves the active attribute unchanged.
        if (activeHtmlTag != null) {
            switch (activeHtmlTag) {
                case FORM:
                    // A positive match result counts as a hit on the keyword. The method check
                    // runs even after an action hit.
                    if (data.matchIgnoreCase(startIndex, HtmlAttributeToken.ACTION.keyword) > 0) {
                        formTagStore.setActionTagAttributeFound(true);
                        activeHtmlAttribute = HtmlAttributeToken.ACTION;
                    }
                    if (data.matchIgnoreCase(startIndex, HtmlAttributeToken.METHOD.keyword) > 0) {
                        formTagStore.setMethodTagAttributeFound(true);
                        activeHtmlAttribute = HtmlAttributeToken.METHOD;
                    }
                    break;
                case FRAME:
                case IFRAME:
                    if (data.matchIgnoreCase(startIndex, HtmlAttributeToken.SRC.keyword) > 0) {
                        activeHtmlAttribute = HtmlAttributeToken.SRC;
                    }
                    break;
                case A:
                    if (data.matchIgnoreCase(startIndex, HtmlAttributeToken.HREF.keyword) > 0) {
                        activeHtmlAttribute = HtmlAttributeToken.HREF;
                    }
                    break;
                default:
                    //do not handle other tags
                    activeHtmlAttribute = null;
                    break;
            }
        }
        return Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        return consumeAttributeValue(data, startIndex, endIndex);
    }

    @Override
    public Result consumeQuotedAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        // The quoted range includes both quotes, so it is narrowed to the inner text. For example,
        // "/x" at start 10 and end 14 becomes 11 to 13, which is just /x.
        return consumeAttributeValue(data, startIndex + 1, endIndex - 1);
    }

    private Result consumeAttributeValue(DataWrapper data, int startIndex, int endIndex) {
        if (activeHtmlAttribute != null) {
            switch (activeHtmlAttribute) {
                case HREF:
                case SRC:
                    final String url = data.toString(startIndex, endIndex);
                    if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, url)) {
                        csrfInjector.injectCSRFTokenForGet(data, startIndex, endIndex);
                    }
                    break;
                case METHOD:
                    formTagStore.setMethodTagAttributeValue(data.toString(startIndex, endIndex));
                    break;
                case ACTION:
                    formTagStore.setActionTagAttributeValue(data.toString(startIndex, endIndex));
                    break;
                default:
                    //do not handle other html attributes
            }
            // Cleared after one value, so only the value right after the matched name is used.
            activeHtmlAttribute = null;
        }
        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(final DataWrapper data, final int startIndex, final int endIndex, final HtmlTagToken activeTagToken) {
        // Injection needs an open form tag, not a close tag, with both method and action stored
        // and accepted by the injector.
        if (!isCloseTag && activeTagToken == HtmlTagToken.FORM && isFormInjectable(formTagStore)) {
            final String httpMethod = formTagStore.getMethodAttribute().getAttributeValue();
            csrfInjector.injectCSRFTokenAsHiddenInput(data, httpMethod);
        }
        // The close-tag flag lasts for one tag only, so the next start tag is judged on its own.
        isCloseTag = false;
        //HTML point to consider:
        // Rule 1 : TAG form end -> FORM store reset
        // Rule 2 : TAG form not closed then open new form -> FORM store reset
        formTagStore.reset();
        return Result.PASS;
    }

    @Override
    public Result consumeCloseTag(final DataWrapper data, final int startIndex, final int endIndex) {
        // Marks the current tag so that its tag end skips form injection.
        isCloseTag = true;
        return Result.PASS;
    }

    @Override
    public void reset() {
        // Called when the tag lexer unloads, so form data cannot leak into the next tag.
        formTagStore.reset();
        isCloseTag = false;
    }

    private boolean isFormInjectable(FormTagAttributeStore store) {
        final String methodValue = store.getMethodAttribute().getAttributeValue();
        final String actionValue = store.getActionAttribute().getAttributeValue();
        // A null method or action means that attribute was never given a value, so the form is not
        // injected.
        return methodValue != null
                && actionValue != null && csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(methodValue), actionValue);
    }

}
