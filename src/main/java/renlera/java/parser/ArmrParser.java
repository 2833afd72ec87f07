/*
 * The parser scans and parses in one pass: advance reads the next token into the shared fields
 * kind, tokenText, tokenLine and tokenColumn, and the recursive parse methods look at that one
 * token, consume it and build App, Rule, Clause, Arg and Value trees. pos and line only move
 * forward, so parse is meant for a fresh parser. Code bodies bypass the tokenizer, since readBody
 * slices raw text from pos. The first fault throws InvalidArmrSyntaxError with no recovery.
 */
package renlera.java.parser;

import renlera.java.InvalidArmrSyntaxError;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the text of one policy source into apps, rules, clauses and values, without judging what
 * they mean. Every part but the app keeps the line and column where it starts, for error messages.
 *
 * <pre>
 * policy = { app } ;
 * app    = "app" "(" STRING [ "," "version" ":" STRING ] ")" ":"
 *          "requires" "(" "version" ":" VERSION ")" { rule } "endapp" ;
 * rule   = KIND "(" STRING ")" ":" { clause } "end" KIND ;
 * clause = IDENT "(" [ arg { "," arg } ] ")" [ ":" body "endcode" ] ;   body only for code
 * arg    = value | ( IDENT | STRING ) ":" value ;
 * value  = STRING | INTEGER | VERSION | IDENT | "[" [ value { "," value } ] "]" ;
 * </pre>
 *
 * A '#' starts a comment that runs to the end of the line. The body of a code clause is every
 * line after the one holding its ':' up to the line that holds only "endcode".
 */
final class ArmrParser {

    /**
     * advance never yields LIST; parseValue uses it to mark a bracketed value.
     */
    enum Kind { IDENT, STRING, INTEGER, VERSION, LIST, LPAREN, RPAREN, LBRACKET, RBRACKET, COMMA, COLON, EOF }

    /**
     * text is set for the four scalar kinds and items only for LIST; the other field is null.
     */
    static final class Value {
        final Kind kind;
        final String text;
        final List<Value> items;
        final int line;
        final int column;

        Value(Kind kind, String text, List<Value> items, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.items = items;
            this.line = line;
            this.column = column;
        }
    }

    static final class Arg {
        /** Null for a positional argument. */
        final String key;
        final Value value;
        final int line;
        final int column;

        Arg(String key, Value value, int line, int column) {
            this.key = key;
            this.value = value;
            this.line = line;
            this.column = column;
        }
    }

    static final class Clause {
        final String name;
        final List<Arg> args = new ArrayList<>();
        /** The raw text of a code clause, null for every other clause. */
        String body;
        final int line;
        final int column;

        Clause(String name, int line, int column) {
            this.name = name;
            this.line = line;
            this.column = column;
        }
    }

    /**
     * kind is the identifier before the '(' and also fixes the closing word, e.g. kind sql needs
     * endsql.
     */
    static final class Rule {
        final String kind;
        final String name;
        final List<Clause> clauses = new ArrayList<>();
        final int line;
        final int column;

        Rule(String kind, String name, int line, int column) {
            this.kind = kind;
            this.name = name;
            this.line = line;
            this.column = column;
        }
    }

    static final class App {
        final String name;
        /** Null when the app names no version of its own. */
        final String version;
        final Value requiredVersion;
        final List<Rule> rules = new ArrayList<>();

        App(String name, String version, Value requiredVersion) {
            this.name = name;
            this.version = version;
            this.requiredVersion = requiredVersion;
        }
    }

    private final String path;
    private final String text;
    /**
     * pos indexes the next unread character, line counts from 1, and lineStart is the index where
     * the current line begins, so a column is pos - lineStart + 1.
     */
    private int pos;
    private int line = 1;
    private int lineStart;

    private Kind kind;
    private String tokenText;
    private int tokenLine;
    private int tokenColumn;

    ArmrParser(String path, String text) {
        this.path = path;
        this.text = text;
    }

    /**
     * The first advance loads the first token, so an empty or comment-only text gives an empty
     * list.
     */
    List<App> parse() {
        List<App> apps = new ArrayList<>();
        advance();
        while (kind != Kind.EOF) {
            apps.add(parseApp());
        }
        return apps;
    }

    private App parseApp() {
        expectWord("app");
        expect(Kind.LPAREN);
        String name = expect(Kind.STRING);
        String version = null;
        if (kind == Kind.COMMA) {
            advance();
            expectWord("version");
            expect(Kind.COLON);
            version = expect(Kind.STRING);
        }
        expect(Kind.RPAREN);
        expect(Kind.COLON);
        expectWord("requires");
        expect(Kind.LPAREN);
        expectWord("version");
        expect(Kind.COLON);
        // requires takes a VERSION token such as 1.0; a quoted string or a bare integer such as 1
        // is rejected.
        if (kind != Kind.VERSION) {
            throw error("expected a version such as 1.0");
        }
        Value requiredVersion = parseValue();
        expect(Kind.RPAREN);
        App app = new App(name, version, requiredVersion);
        // Any token other than endapp starts a rule, and reaching EOF first is reported as a
        // missing endapp.
        while (!isWord("endapp")) {
            if (kind == Kind.EOF) {
                throw error("expected 'endapp'");
            }
            app.rules.add(parseRule());
        }
        advance();
        return app;
    }

    private Rule parseRule() {
        // The position is saved before expect consumes the kind, so the rule points at its first
        // character.
        int ruleLine = tokenLine;
        int ruleColumn = tokenColumn;
        String ruleKind = expect(Kind.IDENT);
        expect(Kind.LPAREN);
        String name = expect(Kind.STRING);
        expect(Kind.RPAREN);
        expect(Kind.COLON);
        Rule rule = new Rule(ruleKind, name, ruleLine, ruleColumn);
        // For example, kind sql gives endsql, and any other end word inside the rule, such as
        // endapp, is taken as a clause name.
        String end = "end" + ruleKind;
        while (!isWord(end)) {
            if (kind != Kind.IDENT) {
                throw error("expected '" + end + "'");
            }
            rule.clauses.add(parseClause(end));
        }
        advance();
        return rule;
    }

    private Clause parseClause(String end) {
        Clause clause = new Clause(tokenText, tokenLine, tokenColumn);
        advance();
        if (kind != Kind.LPAREN) {
            // A name beginning with end gets a message naming the rule's closing word, e.g. endapp
            // inside an sql rule reports expected 'endsql'.
            throw error(clause.name.startsWith("end") ? "expected '" + end + "'" : "expected '('");
        }
        advance();
        if (kind != Kind.RPAREN) {
            clause.args.add(parseArg());
            while (kind == Kind.COMMA) {
                advance();
                clause.args.add(parseArg());
            }
        }
        expect(Kind.RPAREN);
        // A colon after the arguments opens a body, and only the clause named code may have one.
        if (kind == Kind.COLON) {
            if (!"code".equals(clause.name)) {
                throw error("only a code clause takes a body");
            }
            // readBody moves pos past endcode but leaves the token fields stale, so advance must
            // run next to load the token that follows.
            clause.body = readBody(clause);
            advance();
        }
        return clause;
    }

    private Arg parseArg() {
        Value value = parseValue();
        // A key must be an identifier or a quoted string, e.g. version: 1.0 gives key version. In
        // 3: x the colon is left unconsumed and the caller then fails expecting ')'.
        if (kind == Kind.COLON && (value.kind == Kind.IDENT || value.kind == Kind.STRING)) {
            advance();
            return new Arg(value.text, parseValue(), value.line, value.column);
        }
        return new Arg(null, value, value.line, value.column);
    }

    private Value parseValue() {
        Value value;
        switch (kind) {
            case STRING:
            case INTEGER:
            case VERSION:
            case IDENT:
                value = new Value(kind, tokenText, null, tokenLine, tokenColumn);
                advance();
                return value;
            case LBRACKET:
                List<Value> items = new ArrayList<>();
                value = new Value(Kind.LIST, null, items, tokenLine, tokenColumn);
                advance();
                // [] gives an empty list, but a trailing comma as in [a,] fails because parseValue
                // then meets ']'.
                if (kind != Kind.RBRACKET) {
                    items.add(parseValue());
                    while (kind == Kind.COMMA) {
                        advance();
                        items.add(parseValue());
                    }
                }
                expect(Kind.RBRACKET);
                return value;
            default:
                throw error("expected a value");
        }
    }

    private boolean isWord(String word) {
        return kind == Kind.IDENT && word.equals(tokenText);
    }

    private void expectWord(String word) {
        if (!isWord(word)) {
            throw error("expected '" + word + "'");
        }
        advance();
    }

    /**
     * Checks the kind of the current token, moves past it and returns its text.
     */
    private String expect(Kind expected) {
        if (kind != expected) {
            throw error("expected " + describe(expected));
        }
        String result = tokenText;
        advance();
        return result;
    }

    /**
     * Only the kinds this class passes to expect need wording; IDENT falls to the default.
     */
    private static String describe(Kind kind) {
        switch (kind) {
            case LPAREN: return "'('";
            case RPAREN: return "')'";
            case RBRACKET: return "']'";
            case COLON: return "':'";
            case STRING: return "a quoted string";
            default: return "a name";
        }
    }

    private InvalidArmrSyntaxError error(String message) {
        // Quotes are put back around a string token so that "x" and x read differently, and EOF is
        // named as end of file.
        String found = kind == Kind.EOF ? "end of file" : "'" + (kind == Kind.STRING ? '"' + tokenText + '"' : tokenText) + "'";
        return new InvalidArmrSyntaxError(path, tokenLine, tokenColumn, message + ", found " + found);
    }

    private InvalidArmrSyntaxError errorAtPosition(String message) {
        // Unlike error, this points at pos, not at the start of the current token, for faults
        // found partway through scanning.
        return new InvalidArmrSyntaxError(path, line, pos - lineStart + 1, message);
    }

    /**
     * Reads the lines after the ':' of a code clause up to the line holding only "endcode" and
     * leaves the position right after that word.
     */
    private String readBody(Clause clause) {
        // Only blanks and a comment may follow the ':' on its line; the scan stops at the '\n' or
        // at the end of text.
        skipBlanksAndComment();
        if (pos < text.length()) {
            newLine();
        }
        int bodyStart = pos;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            int lineEnd = end < 0 ? text.length() : end;
            // Only a line that is exactly endcode after trimming ends the body, so endcode
            // followed by a comment stays in the body.
            if ("endcode".equals(text.substring(pos, lineEnd).trim())) {
                // The body runs up to the start of the endcode line, so it keeps every line's
                // '\n', e.g. "  a\n  b\n".
                String body = text.substring(bodyStart, pos);
                // indexOf finds endcode on this line past its leading blanks, and pos is left just
                // after it.
                pos = text.indexOf("endcode", pos) + "endcode".length();
                return body;
            }
            pos = lineEnd;
            // On a last line without '\n', pos is at the end of the text and the loop exits into
            // the error below.
            if (end >= 0) {
                newLine();
            }
        }
        throw new InvalidArmrSyntaxError(path, clause.line, clause.column, "code body has no 'endcode'");
    }

    private void skipBlanksAndComment() {
        while (pos < text.length() && text.charAt(pos) != '\n') {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == ' ' || c == '\t' || c == '\r') {
                pos++;
            } else {
                throw errorAtPosition("code body must start on the line after 'code(...):'");
            }
        }
    }

    /** Moves past the '\n' at the current position. */
    private void newLine() {
        // Setting lineStart to the first index of the new line is what makes the columns in
        // advance and errorAtPosition start at 1.
        pos++;
        line++;
        lineStart = pos;
    }

    private void advance() {
        skipBlanks();
        tokenLine = line;
        tokenColumn = pos - lineStart + 1;
        if (pos >= text.length()) {
            kind = Kind.EOF;
            tokenText = "";
            return;
        }
        char c = text.charAt(pos);
        int start = pos;
        // Single hyphens may join word characters, so same-origin is one token, while a- and a--b
        // end before the hyphen.
        if (Character.isLetter(c) || c == '_') {
            pos++;
            while (pos < text.length()) {
                char d = text.charAt(pos);
                if (isWordChar(d)) {
                    pos++;
                } else if (d == '-' && pos + 1 < text.length() && isWordChar(text.charAt(pos + 1))) {
                    pos += 2;
                } else {
                    break;
                }
            }
            kind = Kind.IDENT;
            tokenText = text.substring(start, pos);
        } else if (isDigit(c)) {
            kind = Kind.INTEGER;
            skipDigits();
            if (pos + 1 < text.length() && text.charAt(pos) == '.' && isDigit(text.charAt(pos + 1))) {
                pos++;
                skipDigits();
                kind = Kind.VERSION;
            }
            tokenText = text.substring(start, pos);
        } else if (c == '"') {
            kind = Kind.STRING;
            tokenText = readString();
        } else {
            pos++;
            tokenText = String.valueOf(c);
            switch (c) {
                case '(': kind = Kind.LPAREN; break;
                case ')': kind = Kind.RPAREN; break;
                case '[': kind = Kind.LBRACKET; break;
                case ']': kind = Kind.RBRACKET; break;
                case ',': kind = Kind.COMMA; break;
                case ':': kind = Kind.COLON; break;
                default:
                    // pos is stepped back so that the error column points at the bad character
                    // itself.
                    pos--;
                    throw errorAtPosition("unexpected character '" + c + "'");
            }
        }
    }

    private String readString() {
        StringBuilder value = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '"') {
                pos++;
                return value.toString();
            }
            if (c == '\n') {
                break;
            }
            // A backslash that is the last character of the text is kept as is, and the string
            // then fails as unclosed.
            if (c == '\\' && pos + 1 < text.length()) {
                pos++;
                char escaped = text.charAt(pos);
                switch (escaped) {
                    case '"': value.append('"'); break;
                    case '\\': value.append('\\'); break;
                    case 'n': value.append('\n'); break;
                    case 't': value.append('\t'); break;
                    // Here pos is on the character after the backslash, so the error points at
                    // that character.
                    default: throw errorAtPosition("unknown escape '\\" + escaped + "'");
                }
            } else {
                value.append(c);
            }
            pos++;
        }
        // Both a line break and the end of the text end an unclosed string, and the error points
        // at its opening quote.
        throw new InvalidArmrSyntaxError(path, tokenLine, tokenColumn, "string is not closed on its line");
    }

    private void skipBlanks() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\n') {
                newLine();
            } else if (c == ' ' || c == '\t' || c == '\r' || c == '\uFEFF') {
                pos++;
            } else if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else {
                return;
            }
        }
    }

    private void skipDigits() {
        while (pos < text.length() && isDigit(text.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
