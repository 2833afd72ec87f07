/*
 * Classifies HTML tokens for XSS checks, with no instance state, using three static tables. Tag
 * tokens are judged against an allow set, and anything outside it is not safe. Attribute names are
 * judged against two deny lists, matched case-insensitively over the slice [fromIndex, toIndex) of
 * a DataWrapper without building a String. Event handler names first pass cheap filters on length
 * bounds (computed once at class load) and on the common "on" prefix before the linear scan over
 * the list.
 */
package valvirel.core.xss;

import java.util.EnumSet;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.html.model.HtmlTagToken;

public class XssTokenVerifier {

    /**
     * Tags considered safe.
     */
    private static final EnumSet<HtmlTagToken> WHITELIST_OF_TAG_NAMES = EnumSet.of(
            HtmlTagToken.ADDRESS,
            // block related elements

            HtmlTagToken.P, HtmlTagToken.HR, HtmlTagToken.PRE, HtmlTagToken.BLOCKQUOTE,
            HtmlTagToken.OL, HtmlTagToken.UL, HtmlTagToken.LI, HtmlTagToken.DL,
            HtmlTagToken.DT, HtmlTagToken.DD, HtmlTagToken.FIGURE, HtmlTagToken.FIGCAPTION,
            HtmlTagToken.DIV, HtmlTagToken.MAIN,
            // inline related elements
            HtmlTagToken.A, HtmlTagToken.EM, HtmlTagToken.STRONG, HtmlTagToken.SMALL,
            HtmlTagToken.S, HtmlTagToken.CITE, HtmlTagToken.Q, HtmlTagToken.DFN,
            HtmlTagToken.ABBR, HtmlTagToken.DATA, HtmlTagToken.TIME, HtmlTagToken.CODE,
            HtmlTagToken.VAR, HtmlTagToken.SAMP, HtmlTagToken.KBD, HtmlTagToken.SUB,
            HtmlTagToken.SUP, HtmlTagToken.I, HtmlTagToken.B, HtmlTagToken.U,
            HtmlTagToken.MARK, HtmlTagToken.RUBY, HtmlTagToken.RB, HtmlTagToken.RT,
            HtmlTagToken.RTC, HtmlTagToken.RP, HtmlTagToken.BDI, HtmlTagToken.BDO,
            HtmlTagToken.SPAN, HtmlTagToken.BR, HtmlTagToken.WBR,
            // table related elements
            HtmlTagToken.TABLE, HtmlTagToken.CAPTION,
            HtmlTagToken.COLGROUP, HtmlTagToken.COL, HtmlTagToken.TBODY, HtmlTagToken.THEAD,
            HtmlTagToken.TFOOT, HtmlTagToken.TR, HtmlTagToken.TD, HtmlTagToken.TH,
            // headings
            HtmlTagToken.H1, HtmlTagToken.H2, HtmlTagToken.H3, HtmlTagToken.H4, HtmlTagToken.H5, HtmlTagToken.H6);

    /**
     * Each name must match the whole attribute name, since the length must be equal, so "data-src"
     * or "hrefx" is not reported unsafe by this list.
     */
    private static final String[] ATTRIBUTE_BLACKLIST_NAMES = new String[] {
            "async",
            "autocomplete",
            "autoplay",
            "crossorigin",
            "href",
            "integrity",
            "src",
            "srcset",
            "target",
            "text",
            "type"
    };

    /**
     * The static block requires every event name to start with this prefix, and
     * isUnsafeEventHandler uses it as a two-character pre-check.
     */
    private static final String JS_EVENT_BLACKLIST_COMMON_PREFIX = "on";
    private static final String[] JS_EVENT_BLACKLIST_NAMES = new String[] {
            "onabort",
            "onafterprint",
            "onauxclick",
            "onbeforeinput",
            "onbeforematch",
            "onbeforeprint",
            "onbeforeunload",
            "onblur",
            "oncancel",
            "oncanplay",
            "oncanplaythrough",
            "onchange",
            "onclick",
            "onclose",
            "oncontextmenu",
            "oncontextrestored",
            "oncopy",
            "oncuechange",
            "oncut",
            "ondblclick",
            "ondrag",
            "ondragend",
            "ondragenter",
            "ondragexit",
            "ondragleave",
            "ondragover",
            "ondragstart",
            "ondrop",
            "ondurationchange",
            "onemptied",
            "onended",
            "onerror",
            "onfocus",
            "onformdata",
            "onhashchange",
            "oninput",
            "oninvalid",
            "onkeydown",
            "onkeypress",
            "onkeyup",
            "onlanguagechange",
            "onload",
            "onloadeddata",
            "onloadedmetadata",
            "onloadend",
            "onloadstart",
            "onmessage",
            "onmousedown",
            "onmouseenter",
            "onmouseleave",
            "onmousemove",
            "onmouseout",
            "onmouseover",
            "onmouseup",
            "onoffline",
            "ononline",
            "onpagehide",
            "onpageshow",
            "onpaste",
            "onpause",
            "onplay",
            "onplaying",
            "onpopstate",
            "onprogress",
            "onratechange",
            "onreadystatechange",
            "onrejectionhandled",
            "onreset",
            "onresize",
            "onscroll",
            "onscrolled",
            "onseeked",
            "onseeking",
            "onselect",
            "onshow",
            "onslotchange",
            "onstalled",
            "onstorage",
            "onsubmit",
            "onsuspend",
            "ontimeupdate",
            "ontoggle",
            "onunhandledrejection",
            "onunload",
            "onvolumechange",
            "onwaiting",
            "onwheel",

            // extensions
            "onmousewheel"};

    /**
     * Set in the static block from JS_EVENT_BLACKLIST_NAMES; with the list shown they come to 5
     * ("oncut") and 20 ("onunhandledrejection"), and they must be recomputed from the list, which
     * the block does whenever names are added.
     */
    private static final int SHORTEST_JS_EVENT_BLACKLIST_NAME;
    private static final int LONGEST_JS_EVENT_BLACKLIST_NAME;

    static {
        int shortest = Integer.MAX_VALUE;
        int longest = 0;
        for (String name : JS_EVENT_BLACKLIST_NAMES) {
            // Any name without the prefix throws during class initialisation, so the class fails
            // to load instead of silently missing matches in isUnsafeEventHandler.
            if (!name.startsWith(JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
                throw new IllegalArgumentException("Each attribute name has to have a common prefix");
            }
            int length = name.length();
            if (length < shortest) {
                shortest = length;
            }
            if (length > longest) {
                longest = length;
            }
        }
        SHORTEST_JS_EVENT_BLACKLIST_NAME = shortest;
        LONGEST_JS_EVENT_BLACKLIST_NAME = longest;
    }

    /**
     * Only tokens in the allow set are safe; every other tag token yields false.
     */
    public boolean isTagSafe(HtmlTagToken token) {
        return WHITELIST_OF_TAG_NAMES.contains(token);
    }

    /**
     * toIndex is exclusive, so the length passed on is toIndex - fromIndex; for "src" at indices 4
     * to 7 it is 3.
     */
    public boolean isUnsafeAttribute(DataWrapper data, int fromIndex, int toIndex) {
        return containsIgnoreCase(ATTRIBUTE_BLACKLIST_NAMES, toIndex - fromIndex, data, fromIndex);
    }

    public boolean isUnsafeEventHandler(DataWrapper data, int fromIndex, int toIndex) {
        int length = toIndex - fromIndex;
        // Cheap rejection before the scan: "style" has length 5, which is within bounds, but its
        // first two characters do not match "on", so it returns false; "onclick" (7) passes all
        // three tests and goes on to the list scan.
        if (length < SHORTEST_JS_EVENT_BLACKLIST_NAME
                || length > LONGEST_JS_EVENT_BLACKLIST_NAME
                || (2 != data.matchIgnoreCase(fromIndex, JS_EVENT_BLACKLIST_COMMON_PREFIX))) {
            return false;
        } else {
            return containsIgnoreCase(JS_EVENT_BLACKLIST_NAMES, length, data, fromIndex);
        }
    }

    /**
     * Linear scan; the length test comes first so matchIgnoreCase is only called on names of equal
     * length, and its result, treated as the count of matching characters, must equal that length,
     * so "onclickx" never matches "onclick".
     */
    private boolean containsIgnoreCase(String[] attributeNameArray, int attributeLength, DataWrapper data, int fromIndex) {
        for (String attribute : attributeNameArray) {
            if (attribute.length() == attributeLength && data.matchIgnoreCase(fromIndex, attribute) == attributeLength) {
                return true;
            }
        }
        return false;
    }

}
