/*
 * Splits a Transact-SQL query string into tokens and measures each one. identifyNextToken looks at
 * the characters at a position and picks a token kind, trying the checks in a fixed order.
 * verifyNextToken then scans from the same position and returns the index just past the token, or
 * a negated index when the token is malformed or unterminated. The per-instance
 * quotedIdentifierMode decides whether a double quote opens a string literal or a delimited
 * identifier. The static character checkers and operator prefix tree are shared by all instances
 * and are never changed after class initialisation.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.tainting.TaintInformationService;

final class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<MSSQLToken> {
    
    /**
     * When true, '"' opens a delimited identifier and no longer a string literal; when false, only
     * '[' opens a delimited identifier and '"' behaves like a single quote.
     */
    private final boolean quotedIdentifierMode;
    
    TransactSQLSyntaxVerifier(boolean quotedIdentifierMode, TaintInformationService taintInfoService) {
        super(taintInfoService);
        this.quotedIdentifierMode = quotedIdentifierMode;
    }
    
    /**
     * Holds every operator and punctuation symbol; the longest entries have two characters, so the
     * switch in identifyNextToken only needs to handle lengths one and two.
     */
    private final static PrefixTree PREFIX_TREE;
    static {
        PREFIX_TREE = new PrefixTree();
        PREFIX_TREE.addAll(Arrays.asList(new String[]{"+", "-", "*", "/", "%",
                "&", "|", "^", "~",
                "=", ">", "<", ">=", "<=", "<>",//comparision
                "!<", "!=", "!>",
                "(", ")",
                ";",
                ",", ":"
        } ));
    }
    
    
    //Other symbols and identifiers
    private final static CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker(){
        public boolean matches(char c) {
            // Characters allowed after the first one in an unquoted identifier; '.' is absent, so
            // a dot ends the current part and is handled as a multi-part separator in
            // verifyIdentifier.
            return (c=='@' || c=='$' || c=='_' || c=='#' || LETTER_OR_DIGIT_CHECKER.matches(c));
        }
    };
    
    private final static CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker(){
        public boolean matches(char c) {
            // Allows a leading '.', so a part after a dot such as ".col" can start an identifier,
            // but excludes digits and '$', so "1abc" and "$5" are never taken as identifiers.
            return (c=='.' || c=='@' || c=='_' || c=='#' || LETTER_CHECKER.matches(c));
        }
    };
    
    
    //Currency symbols
    private final static CharChecker CURRENCY_SYMBOL_CHECKER;
    static{
        // Classifies a character by plain set membership; only the exact code points listed below
        // count as currency symbols.
        CURRENCY_SYMBOL_CHECKER = new CharChecker(){
            //$ - USD and identical
            //¢ - CENT SIGN 00A2
            //£ - GBP
            //¤ - CURRENCY SIGN 00A4
            //¥ - YEN and Yuan
            //৲ - BENGALI RUPEE MARK 09F2
            //৳ - BENGALI RUPEE SIGN 09F3
            //฿ - Thai Bath
            //៛ - KHMER SIGN RIEL 17DB
            //₠ - EURO-CURRENCY SIGN 20A0
            //₡ - COLON sign
            //₢ - CRUZEIRO sign
            //₣ - FRENCH FRANC sign
            //₤ - LIRA sign
            //₥ - MILL sign
            //₦ - NAIRA sign
            //₧ - PESETA sign
            //₨ - RUPEE sign
            //₩ - WON
            //₪ - NEW SHEQEL SIGN
            //₫ - Dong
            //€ - Euro
            //₭ - Kip
            //₮ - Tugrik
            //₯ - Drachma
            //₰ - German penny symbol
            //₱ - PESO sign
            //﷼ - Arabic-Indic riyal
            //﹩ - SMALL DOLLAR SIGN
            //＄ - FULLWIDTH DOLLAR SIGN
            //￠ - FULLWIDTH CENT SIGN
            //￡ - FULLWIDTH POUND SIGN
            //￥ - FULLWIDTH YEN SIGN
            //￦ - FULLWIDTH WON SIGN
            private Set<Character> ALLOWED_CHARS = new HashSet<Character>(){{
                addAll(Arrays.asList(new Character[]{'$', '\u00A2', '\u00A3', '\u00A4', '\u00A5', '\u09F2', '\u09F3', '\u0E3F', '\u17DB', '\u20A0', '\u20A1', '\u20A2', '\u20A3', '\u20A4', '\u20A5', '\u20A6', '\u20A7', '\u20A8', '\u20A9', '\u20AA', '\u20AB', '\u20AC', '\u20AD', '\u20AE', '\u20AF', '\u20B0', '\u20B1', '\uFDFC', '\uFE69', '\uFF04', '\uFFE0', '\uFFE1', '\uFFE5', '\uFFE6'}));
            }};
            public boolean matches(char c) {
                return ALLOWED_CHARS.contains(c);
            }
        };
    }
    
    
    //Delimited identifier, where the delimiter is [ ], or " if quoted-identifier is ON
    private final static CharChecker DELIMITED_IDENTIFIER_CHECKER;
    static{
        // Characters accepted between the delimiters of a delimited identifier; any other
        // character, such as '*', stops verifyDelimitedIdentifier and makes it fail.
        DELIMITED_IDENTIFIER_CHECKER = new CharChecker(){
            private Set<Character> ALLOWED_CHARS = new HashSet<Character>(){{
                addAll(Arrays.asList(new Character[]{'~', '-', '!', '{', '%', '}', '^', '\'', '&', '.', '(', '\\', ')', '`'}));
            }};
            public boolean matches(char c) {
                return (Character.isWhitespace(c) || REGULAR_IDENTIFIER_CHECKER.matches(c) || ALLOWED_CHARS.contains(c));
            }
        };
    }

    
    /**
     * Transact-SQL numbers take no type suffix, so isSuffix always answers false and the suffix
     * state should never be reached; if it is, an exception is thrown.
     */
    private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier(){
        protected NumericState nextStateForSuffix() { throw new IllegalStateException("SUFFIX is not a valid state for TransactSQLCodec"); }
        protected boolean isDigit(char nextChar) { return DIGIT_CHECKER.matches(nextChar); }
        protected boolean isSuffix(char nextChar) { return false; }
    };
    
    
    @Override
    protected MSSQLToken identifyNextToken(final String query, final int start) {
        if(isSingleLineComment(query, start)){
            return MSSQLToken.SINGLE_LINE_COMMENT;
            
        }else if(isMultiLineComment(query, start)){
            return MSSQLToken.MULTI_LINE_COMMENT;
            
        }else if(isHexadecimalLiteral(query, start)){
            return MSSQLToken.HEX_LITERAL;
            
        }else if(isNumericLiteral(query, start)){
            return MSSQLToken.NUMERIC_LITERAL;
            
        }else if(isStringLiteral(query, start)){
            return MSSQLToken.STRING_LITERAL;
            
        }else if(isDelimitedIdentifier(query, start)){
            return MSSQLToken.SPECIAL_IDENTIFIER;
            
        }else if(isIdentifier(query, start)){
            return MSSQLToken.IDENTIFIER;
            
        }else if(isMoneyLiteral(query, start)){
            return MSSQLToken.MONEY;
        }else{
            
            // A character that starts no operator, such as '?', gives a length that is neither one
            // nor two, so it becomes UNKNOWN_TOKEN.
            final int delimiterLength = getDelimiterLength(query, start);
            switch(delimiterLength){
                case 1: return MSSQLToken.LENGTH_ONE_DELIMITER;
                case 2: return MSSQLToken.LENGTH_TWO_DELIMITER;
            }
            return MSSQLToken.UNKNOWN_TOKEN;
        }
    }
    
    
    /**
     * Returns the index of the first character after the token. Fixed-length delimiters need no
     * scan, so they simply advance by one or two.
     */
    protected int verifyNextToken(final MSSQLToken nextToken, final String query, final int start) {
        switch(nextToken){
            case LENGTH_ONE_DELIMITER:
                return start+1;
            case LENGTH_TWO_DELIMITER:
                return start+2;
            case SINGLE_LINE_COMMENT:
                return verifySingleLineComment(query, start);
            case MULTI_LINE_COMMENT:
                return verifyMultiLineComment(query, start);
            case STRING_LITERAL:
                return verifyStringLiteral(query, start);
            case NUMERIC_LITERAL:
                return verifyNumericLiteral(query, start);
            case IDENTIFIER:
                return verifyIdentifier(query, start);
            case SPECIAL_IDENTIFIER:
                return verifyDelimitedIdentifier(query, start);
            case HEX_LITERAL:
                return verifyHexadecimalLiteral(query, start);
            case MONEY:
                return verifyMoneyLiteral(query, start);
        }
        
        // Reached only for UNKNOWN_TOKEN; the negated start marks a failure at that position.
        return start*-1;
    }
    
    
    private int getDelimiterLength(final String query, final int start) {
        return PREFIX_TREE.getLongestPrefixLength(query, start);
    }
    
    
    /**
     * start is a local copy, so advancing past 'N' does not move the caller. A trailing 'N' at the
     * end of the query returns false, and 'N' followed by another letter, as in "Name", also
     * returns false and falls through to the identifier check.
     */
    private boolean isStringLiteral(final String query, int start) {
        char c = query.charAt(start);
        
        //character string may have the form N'...'
        if(c=='N'){
            if(++start>=query.length()) return false;
            c = query.charAt(start);
        }
        
        return (c=='\'' || (c=='"' && !quotedIdentifierMode));
    }
    
    
    private boolean isDelimitedIdentifier(final String query, final int start) {
        char c = query.charAt(start);
        
        // start after any allowed leading .
        if(c=='.' && start+1<query.length()) c = query.charAt(start+1);
        
        return (c=='"' && quotedIdentifierMode) || c=='[';
    }
    
    
    private boolean isIdentifier(final String query, final int start) {
        char leadingCharacter = query.charAt(start);
        return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(leadingCharacter);
    }
    
    
    private boolean isNumericLiteral(final String query, int start) {
        char c = query.charAt(start);
        // A sign or dot counts only if a digit follows it, so "-x" and "." alone are not numeric.
        // This guarantee lets verifyNumericLiteral read the next character without a bounds check.
        if(c=='-' || c=='+' || c=='.'){
            if(start+1>=query.length()) return false;
            start++;
            c = query.charAt(start);
        }
        return DIGIT_CHECKER.matches(c);
    }
    
    
    /**
     * Answers whether the given comment kind starts at start; any other token kind gives false.
     */
    protected boolean isComment(final MSSQLToken commentType, final String query, final int start) {
        if(commentType==MSSQLToken.SINGLE_LINE_COMMENT){
            return isSingleLineComment(query, start);
        }else if(commentType==MSSQLToken.MULTI_LINE_COMMENT){
            return isMultiLineComment(query, start);
        }
        return false;
    }
    
    
    private boolean isSingleLineComment(final String query, final int start) {
        return query.startsWith("--", start);
    }
    
    
    private boolean isMultiLineComment(final String query, final int start) {
        return query.startsWith("/*", start);
    }
    
    
    private int verifySingleLineComment(final String query, int start) {
        final int queryLength = query.length();
        // start points at the first '-'. After the increment, the loop begins at the second '-',
        // which cannot be a line end. For "--a\r\nX" from 0, '\r' is found at 3, the following
        // '\n' at 4 is consumed, and the result is 5, the index of X. Without any line end the
        // comment runs to the end of the query.
        start++;
        for (; start<queryLength; start++) {
            final char c = query.charAt(start);
            if (c=='\n') {
                return start+1;
            }
            if (c=='\r') {
                if ((start+1)<queryLength && query.charAt(start+1)=='\n') {
                    start++;
                }
                start++;
                return start;
            }
        }
        return queryLength;
    }
    
    
    private int verifyMultiLineComment(final String query, final int start) {
        int foundIndex = query.indexOf("*/", start+2);
        if(foundIndex>=0) foundIndex +=2;
        return foundIndex;
    }
    
    
    private int verifyStringLiteral(final String query, int position) {
        char c = query.charAt(position);
        if(c=='N') position++;
        
        final int queryLength = query.length();
        // Reads the opening quote, skipping an optional 'N', and uses it as the closing character.
        // A doubled quote stays inside the literal: "'it''s'" from 0 skips the pair at 3–4, closes
        // at 6 and returns 7. An unterminated literal returns the negated query length.
        final char terminalChar = query.charAt(position++);
        for (; position<queryLength; position++) {
            c = query.charAt(position);
            if (c==terminalChar) {
                // double terminalChars is still in string literal
                if (position+1<queryLength && query.charAt(position+1)==terminalChar) {
                    position++;
                }else{
                    position++;
                    return position;
                }
            }
        }
        return queryLength*-1;
    }
    
    
    private int verifyDelimitedIdentifier(final String query, int start) {
        // Skips a leading separator dot. The closing character is ']' for '[' and otherwise the
        // same character, '"'.
        if(query.charAt(start)=='.') start++;
        
        char terminalChar = query.charAt(start);
        if(terminalChar == '['){
            terminalChar = ']';
        }
        
        final int queryLength = query.length();
        for(start++; start<queryLength; start++){
            final char c = query.charAt(start);
            if(c==terminalChar){
                start++;
                if(start>=queryLength){
                    return start;
                }
                // After the closing delimiter, a following '.' continues the name, so a whole
                // chain is one token. "[dbo].t" from 0 closes at 4, sees '.' at 5, verifies 't'
                // from 6 and returns 7.
                if(isMultiPartIdentifier(query, start)){
                    return verifyMultiPartIdentifier(query, start+1);
                }else{
                    return start;
                }
            }else if(!DELIMITED_IDENTIFIER_CHECKER.matches(c)){
                break;
            }
        }
        return queryLength*-1;
    }
    
    
    private boolean isMultiPartIdentifier(final String query, final int start){
        if(start<query.length()){
            final char nextChar = query.charAt(start);
            return (nextChar=='.');
        }
        return false;
    }
    
    
    private int verifyMultiPartIdentifier(final String query, final int start){
        // A dot must be followed by a delimited or regular identifier part. "a." at the end of the
        // query, or "a.5", returns the negated index after the dot.
        if(start>=query.length()) return start*-1;
        if(isDelimitedIdentifier(query, start)){
            return verifyDelimitedIdentifier(query, start);
        }else if(isIdentifier(query, start)){
            return verifyIdentifier(query, start);
        }else{
            return start*-1;
        }
    }
    
    
    private int verifyIdentifier(final String query, int start) {
        final int queryLength = query.length();
        // The loop starts after the first character, which isIdentifier already accepted. It
        // returns the first index that neither continues the identifier nor is a dot; for "a.b c"
        // from 0, the dot at 1 leads to verifying "b" from 2, which returns 3.
        for(start++; start<query.length(); start++){
            char c = query.charAt(start);
            
            if(REGULAR_IDENTIFIER_CHECKER.matches(c)){
                
                //ok
            }else if(isMultiPartIdentifier(query, start)){
                return verifyMultiPartIdentifier(query, start+1);
            }else{
                return start;
            }
        }
        return queryLength;
    }
    
    
    private int verifyNumericLiteral(final String query, final int start) {
        // Skip sign character (+ or -)
        int position = start;
        
        // Precondition: isNumericLiteral was true at start, so a digit follows any sign or dot and
        // these charAt calls stay in range.
        char c = query.charAt(position);
        if(c=='+' || c=='-'){
            position++;
            c = query.charAt(position);
        }
        
        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        if(c=='.'){
            state = NumericStateVerifier.NumericState.DECIMAL;
            position++;
            c = query.charAt(position);
        }
        if(!numericStateVerifier.isDigit(c)){
            return position*-1;
        }

        int midPosition = position;
        final int queryLength = query.length();
        while (true) {
            // Advances past a run of digits; midPosition is where the run stops, and the character
            // there is fed to the state machine.
            midPosition = skipDigits(query, position, queryLength);

            if (midPosition >= queryLength) {
                break;
            }

            c = query.charAt(midPosition);
            state = numericStateVerifier.verify(state, c);
            
            // When the character just fed leads to EXPONENT, and again after EXPONENT_SIGN, the
            // next character is fed at once. This way the exponent marker, its sign and the first
            // exponent digit are checked before skipDigits runs again.
            if (state == NumericStateVerifier.NumericState.EXPONENT
                    && midPosition+1<queryLength) {
                c = query.charAt(midPosition+1);
                midPosition++;
                state = numericStateVerifier.verify(state, c);
            }
            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN
                    && midPosition+1<queryLength) {
                c = query.charAt(midPosition+1);
                midPosition++;
                state = numericStateVerifier.verify(state, c);
            }

            if (state.isEnd()) {
                break;
            }

            // Resumes scanning after the last character consumed by the state machine.
            position = midPosition + 1;
        }
        
        // If the machine has not reached a complete state and characters remain, the character at
        // position is fed once more before validity is judged.
        if (!state.isComplete() && position<queryLength) {
            c = query.charAt(position);
            state = numericStateVerifier.verify(state, c);
        }
        
        // midPosition is the end of the literal; it is negated when the final state is not valid.
        return state.isValid()?midPosition:midPosition*-1;
    }
    
    
    
    private boolean isHexadecimalLiteral(final String query, final int start) {
        // The match is case-sensitive, so "0X1F" is not hex and falls through to the numeric
        // check.
        return query.startsWith("0x", start);
    }
    
    
    private int verifyHexadecimalLiteral(final String query, final int start) {
        // Skips "0x" and consumes hex digits. Zero digits are allowed, so "0x" alone returns
        // start+2.
        return verifyLiteralUsingChecker(query, start+2, HEX_CHECKER);
    }
    
    
    /**
     * Returns the first index whose character the checker rejects, or the query length if every
     * remaining character matches.
     */
    private int verifyLiteralUsingChecker(final String query, int position, final CharChecker checker) {
        for(; position < query.length(); position++){
            final char c = query.charAt(position);
            if(!checker.matches(c)) break;
        }
        return position;
    }
    
    
    private boolean isMoneyLiteral(final String query, int start) {
        char c = query.charAt(start);
        
        // Accepts an optional sign before the currency symbol, so "-$3" is money. A lone sign at
        // the end of the query returns false.
        if(c=='+' || c=='-'){
            if(++start>=query.length()) return false;
            c = query.charAt(start);
        }
        
        return (CURRENCY_SYMBOL_CHECKER.matches(c));
    }
    
    
    private int verifyMoneyLiteral(final String query, final int start) {
        int position = start;
        char c = query.charAt(position);
        if(c=='+' || c=='-') position++;
        
        // Steps over the currency symbol itself, then accepts digits and at most one dot. No
        // digits are required, so "$" alone returns start+1. For "$1.2.3" from 0, the first dot at
        // 2 is accepted and the second dot at 4 is returned as the end.
        position++;
        boolean haveSeenDot = false;
        for(; position<query.length() ; position++){
            c = query.charAt(position);
            if(c=='.'){
                if(haveSeenDot){
                    return position;
                }else{
                    haveSeenDot = true;
                }
            }else if(!DIGIT_CHECKER.matches(c)){
                break;
            }
        }
        return position;
    }
    
    
    @Override
    protected MSSQLToken getUnknownToken(){
        return MSSQLToken.UNKNOWN_TOKEN;
    }
    
    
    @Override
    protected MSSQLToken getLengthOneDelimiterToken(){
        return MSSQLToken.LENGTH_ONE_DELIMITER;
    }
    
    
    /**
     * Tags this verifier as the MSSQL dialect.
     */
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.MSSQL;
    }
}
