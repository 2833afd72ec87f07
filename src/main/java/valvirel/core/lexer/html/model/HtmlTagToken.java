/*
 * Maps a region of a DataWrapper to one of a fixed set of HTML element kinds, matching letters
 * without regard to case. getHtmlTagToken picks a helper by region length, and each helper
 * switches on the first character. Most helpers then compare the remaining characters with
 * matchIgnoreCase and accept only when the returned count equals the expected suffix length. A
 * length, first character or suffix outside the table gives null. The enum holds no state.
 */
package valvirel.core.lexer.html.model;

import valvirel.core.lexer.DataWrapper;

/**
 * Contains HTML Tags currently recognized by Valvirel.
 */
public enum HtmlTagToken {
    /**
     * Constants are grouped by name length, matching the helper that recognises each one. Adding a
     * tag needs a constant here and a case in the helper for its length. If no helper covers that
     * length, it also needs a new case in getHtmlTagToken.
     */
    A,
    B,
    I,
    P,
    Q,
    S,
    U,
    BR,
    DD,
    DL,
    DT,
    EM,
    H1,
    H2,
    H3,
    H4,
    H5,
    H6,
    HR,
    LI,
    OL,
    RB,
    RP,
    RT,
    TD,
    TH,
    TR,
    UL,
    BDI,
    BDO,
    COL,
    DFN,
    DIV,
    KBD,
    PRE,
    RTC,
    SUB,
    SUP,
    VAR,
    WBR,
    ABBR,
    CITE,
    CODE,
    DATA,
    FORM,
    MAIN,
    MARK,
    RUBY,
    SAMP,
    SPAN,
    TIME,
    FRAME,
    SMALL,
    TABLE,
    TBODY,
    TFOOT,
    THEAD,
    FIGURE,
    IFRAME,
    STRONG,
    ADDRESS,
    CAPTION,
    COLGROUP,
    BLOCKQUOTE,
    FIGCAPTION;

    /**
     * <p>Tries to return an instance of HtmlTagToken for the region in a given DataWrapper</p>
     * <p>Does not verify if any bounds of a given region are tainted.</p>
     *
     * @param wrapper An instance of DataWrapper.
     * @param start   The start index of an HTML tag element.
     * @param end     The end index of an HTML tag element.
     * @return An instance of HtmlTagToken if found otherwise null.
     */
    public static HtmlTagToken getHtmlTagToken(DataWrapper wrapper, int start, int end) {
        // The region is end-exclusive: start 3 and end 6 give length 3, and the length-1 helper
        // reads only the character at start. An end at or before start gives zero or a negative
        // length, which falls to the default. Helpers read characters from start onward without
        // checking bounds here, so the region must lie inside the wrapper.
        final int length = end - start;

        // No recognised name has nine letters or more than ten, so those lengths go to default
        // along with zero and negative values.
        switch (length) {
            case 1:
                return getHtmlTagTokenOfLength1(wrapper, start);
            case 2:
                return getHtmlTagTokenOfLength2(wrapper, start);
            case 3:
                return getHtmlTagTokenOfLength3(wrapper, start);
            case 4:
                return getHtmlTagTokenOfLength4(wrapper, start);
            case 5:
                return getHtmlTagTokenOfLength5(wrapper, start);
            case 6:
                return getHtmlTagTokenOfLength6(wrapper, start);
            case 7:
                return getHtmlTagTokenOfLength7(wrapper, start);
            case 8:
                return getHtmlTagTokenOfLength8(wrapper, start);
            // There is no case 9 because no constant has a nine-letter name.
            case 10:
                return getHtmlTagTokenOfLength10(wrapper, start);
            default:
                return null; // No HtmlTagToken exists with the length available in this region
        }
    }

    /**
     * Reads only the first character. Both cases are listed because the switch compares exact
     * chars. "P" gives P, while a character such as 'x' gives null.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength1(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'a':
            case 'A':
                return A;
            case 'b':
            case 'B':
                return B;
            case 'i':
            case 'I':
                return I;
            case 'p':
            case 'P':
                return P;
            case 'q':
            case 'Q':
                return Q;
            case 's':
            case 'S':
                return S;
            case 'u':
            case 'U':
                return U;
            default:
                return null;
        }
    }

    /**
     * Reads exactly two characters: the first chooses a group and the second picks within it. For
     * example, "Td" reads 'T' and then 'd', giving TD.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength2(DataWrapper wrapper, int start) {
        // First characters with no group here, such as 'a', and second characters not listed in a
        // group both give null.
        switch (wrapper.charAt(start)) {
            case 'b':
            case 'B':
                switch (wrapper.charAt(start + 1)) {
                    case 'r':
                    case 'R':
                        return BR;
                    default:
                        return null;
                }
            case 'd':
            case 'D':
                switch (wrapper.charAt(start + 1)) {
                    case 'd':
                    case 'D':
                        return DD;
                    case 'l':
                    case 'L':
                        return DL;
                    case 't':
                    case 'T':
                        return DT;
                    default:
                        return null;
                }
            case 'e':
            case 'E':
                switch (wrapper.charAt(start + 1)) {
                    case 'm':
                    case 'M':
                        return EM;
                    default:
                        return null;
                }
            case 'h':
            case 'H':
                // Heading digits have no case, so each appears only once. 'r' in either case
                // shares this group for HR, while "h7" or "hx" give null.
                switch (wrapper.charAt(start + 1)) {
                    case '1':
                        return H1;
                    case '2':
                        return H2;
                    case '3':
                        return H3;
                    case '4':
                        return H4;
                    case '5':
                        return H5;
                    case '6':
                        return H6;
                    case 'r':
                    case 'R':
                        return HR;
                    default:
                        return null;
                }
            case 'l':
            case 'L':
                switch (wrapper.charAt(start + 1)) {
                    case 'i':
                    case 'I':
                        return LI;
                    default:
                        return null;
                }
            case 'o':
            case 'O':
                switch (wrapper.charAt(start + 1)) {
                    case 'l':
                    case 'L':
                        return OL;
                    default:
                        return null;
                }
            case 'r':
            case 'R':
                switch (wrapper.charAt(start + 1)) {
                    case 'b':
                    case 'B':
                        return RB;
                    case 'p':
                    case 'P':
                        return RP;
                    case 't':
                    case 'T':
                        return RT;
                    default:
                        return null;
                }
            case 't':
            case 'T':
                switch (wrapper.charAt(start + 1)) {
                    case 'd':
                    case 'D':
                        return TD;
                    case 'h':
                    case 'H':
                        return TH;
                    case 'r':
                    case 'R':
                        return TR;
                    default:
                        return null;
                }
            case 'u':
            case 'U':
                switch (wrapper.charAt(start + 1)) {
                    case 'l':
                    case 'L':
                        return UL;
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * From length 3 on, the first character is switched and the rest is compared with
     * matchIgnoreCase from start + 1. Example: "Div" at start 4 reads 'D', and matchIgnoreCase(5,
     * "IV") must return 2 to give DIV. Any other count moves on to the FN check and then to null.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength3(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'b':
            case 'B':
                // BDI and BDO share their first two letters, so both suffixes are tried in turn,
                // and a region matching neither gives null.
                if (2 == wrapper.matchIgnoreCase(start + 1, "DI"))
                    return BDI;
                else if (2 == wrapper.matchIgnoreCase(start + 1, "DO"))
                    return BDO;
                else
                    return null;
            case 'c':
            case 'C':
                if (2 == wrapper.matchIgnoreCase(start + 1, "OL"))
                    return COL;
                else
                    return null;
            case 'd':
            case 'D':
                if (2 == wrapper.matchIgnoreCase(start + 1, "IV"))
                    return DIV;
                else if (2 == wrapper.matchIgnoreCase(start + 1, "FN"))
                    return DFN;
                else
                    return null;
            case 'k':
            case 'K':
                if (2 == wrapper.matchIgnoreCase(start + 1, "BD"))
                    return KBD;
                return null;
            case 'p':
            case 'P':
                if (2 == wrapper.matchIgnoreCase(start + 1, "RE"))
                    return PRE;
                else
                    return null;
            case 'r':
            case 'R':
                if (2 == wrapper.matchIgnoreCase(start + 1, "TC"))
                    return RTC;
                else
                    return null;
            case 's':
            case 'S':
                if (2 == wrapper.matchIgnoreCase(start + 1, "UB"))
                    return SUB;
                else if (2 == wrapper.matchIgnoreCase(start + 1, "UP"))
                    return SUP;
                else
                    return null;
            case 'v':
            case 'V':
                if (2 == wrapper.matchIgnoreCase(start + 1, "AR"))
                    return VAR;
                else
                    return null;
            case 'w':
            case 'W':
                if (2 == wrapper.matchIgnoreCase(start + 1, "BR"))
                    return WBR;
                else
                    return null;
            default:
                return null;
        }

    }

    /**
     * Same scheme with a three-letter suffix. "form" reads 'f', then matchIgnoreCase(start + 1,
     * "ORM") must return 3, giving FORM.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength4(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'a':
            case 'A':
                if (3 == wrapper.matchIgnoreCase(start + 1, "BBR"))
                    return ABBR;
                else
                    return null;
            case 'c':
            case 'C':
                // CITE and CODE share only the first letter, so at most one of the two suffix
                // checks can succeed.
                if (3 == wrapper.matchIgnoreCase(start + 1, "ITE"))
                    return CITE;
                else if (3 == wrapper.matchIgnoreCase(start + 1, "ODE"))
                    return CODE;
                else
                    return null;
            case 'd':
            case 'D':
                if (3 == wrapper.matchIgnoreCase(start + 1, "ATA"))
                    return DATA;
                else return null;
            case 'f':
            case 'F':
                if (3 == wrapper.matchIgnoreCase(start + 1, "ORM"))
                    return FORM;
                else
                    return null;
            case 'm':
            case 'M':
                // MAIN and MARK share "MA", so each full three-letter suffix is compared in turn
                // until one returns 3.
                if (3 == wrapper.matchIgnoreCase(start + 1, "AIN"))
                    return MAIN;
                else if (3 == wrapper.matchIgnoreCase(start + 1, "ARK"))
                    return MARK;
                else
                    return null;
            case 'r':
            case 'R':
                if (3 == wrapper.matchIgnoreCase(start + 1, "UBY"))
                    return RUBY;
                else
                    return null;
            case 's':
            case 'S':
                if (3 == wrapper.matchIgnoreCase(start + 1, "PAN"))
                    return SPAN;
                else if (3 == wrapper.matchIgnoreCase(start + 1, "AMP"))
                    return SAMP;
                else
                    return null;
            case 't':
            case 'T':
                if (3 == wrapper.matchIgnoreCase(start + 1, "IME"))
                    return TIME;
                else return null;
            default:
                return null;
        }
    }

    /**
     * Among five-letter names, 'f' and 's' each lead to a single name, while 't' needs a second
     * switch.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength5(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'f':
            case 'F':
                if (4 == wrapper.matchIgnoreCase(start + 1, "RAME"))
                    return FRAME;
                else
                    return null;
            case 's':
            case 'S':
                if (4 == wrapper.matchIgnoreCase(start + 1, "MALL"))
                    return SMALL;
                else
                    return null;
            // Four names start with 'T', so the second character is switched as well and a
            // three-letter suffix is compared from start + 2. "tbody" reads 't', then 'b', then
            // matchIgnoreCase(start + 2, "ODY") must return 3, giving TBODY.
            case 't':
            case 'T':
                char char1 = wrapper.charAt(start + 1);
                switch (char1) {
                    case 'a':
                    case 'A':
                        if (3 == wrapper.matchIgnoreCase(start + 2, "BLE"))
                            return TABLE;
                        else
                            return null;
                    case 'b':
                    case 'B':
                        if (3 == wrapper.matchIgnoreCase(start + 2, "ODY"))
                            return TBODY;
                        else
                            return null;
                    case 'f':
                    case 'F':
                        if (3 == wrapper.matchIgnoreCase(start + 2, "OOT"))
                            return TFOOT;
                        else
                            return null;
                    case 'h':
                    case 'H':
                        if (3 == wrapper.matchIgnoreCase(start + 2, "EAD"))
                            return THEAD;
                        else
                            return null;
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * The six-letter names differ in their first letter, so one suffix check per branch decides.
     * "iframe" gives IFRAME, and any first letter other than f, i or s gives null.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength6(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'f':
            case 'F':
                if (5 == wrapper.matchIgnoreCase(start + 1, "IGURE"))
                    return FIGURE;
                else
                    return null;
            case 'i':
            case 'I':
                if (5 == wrapper.matchIgnoreCase(start + 1, "FRAME"))
                    return IFRAME;
                else
                    return null;
            case 's':
            case 'S':
                if (5 == wrapper.matchIgnoreCase(start + 1, "TRONG"))
                    return STRONG;
                else
                    return null;
            default:
                return null;
        }
    }

    /**
     * Only ADDRESS and CAPTION have seven letters; each is confirmed by a six-letter suffix check
     * after its first character.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength7(DataWrapper wrapper, int start) {
        switch (wrapper.charAt(start)) {
            case 'a':
            case 'A':
                if (6 == wrapper.matchIgnoreCase(start + 1, "DDRESS"))
                    return ADDRESS;
                else
                    return null;
            case 'c':
            case 'C':
                if (6 == wrapper.matchIgnoreCase(start + 1, "APTION"))
                    return CAPTION;
                else
                    return null;
            default:
                return null;
        }
    }

    private static HtmlTagToken getHtmlTagTokenOfLength8(DataWrapper wrapper, int start) {
        // With only one eight-letter name, the whole region from start is compared against the
        // constant's own name, so the expected count is 8 rather than a suffix length.
        if (8 == wrapper.matchIgnoreCase(start, COLGROUP.name()))
            return COLGROUP;
        else
            return null;
    }

    private static HtmlTagToken getHtmlTagTokenOfLength10(DataWrapper wrapper, int start) {
        // Both ten-letter names are compared whole against their constant names. "FigCaption" does
        // not reach a count of 10 against BLOCKQUOTE and returns FIGCAPTION from the second check.
        if (10 == wrapper.matchIgnoreCase(start, BLOCKQUOTE.name()))
            return BLOCKQUOTE;
        else if (10 == wrapper.matchIgnoreCase(start, FIGCAPTION.name()))
            return FIGCAPTION;
        else
            return null;
    }
}
