package valvirel.core.security.sanitize;

import java.util.regex.Pattern;

/**
 * Classifies a request payload. The sanitizers are tried in declaration order and the first one
 * that accepts the payload decides, so the harmful kinds are looked for before the harmless ones;
 * a payload no sanitizer accepts is UNDETERMINED. The constant's name is reported as the reason of
 * a sanitization event.
 */
public enum StringSanitizer {

  /**
   * A ".." path segment that climbs out of a directory.
   */
  PATH_TRAVERSAL(false) {
    @Override
    boolean accepts(final String payload) {
      // Matches ".." only as a whole segment between slashes or backslashes or at either end:
      // "a/../b" and "..\x" match, "a..b" and "..." do not.
      return Patterns.PATH_TRAVERSAL.matcher(payload).find();
    }
  },

  /**
   * Markup: the start of a tag, comment or processing instruction, or a javascript: URL.
   */
  MARKUP(false) {
    @Override
    boolean accepts(final String payload) {
      // Only a bracket followed by a letter, '/', '!' or '?' counts, so "a < b" and "1<2" are not
      // markup.
      return Patterns.MARKUP.matcher(payload).find();
    }
  },

  /**
   * A quote that closes a literal followed by SQL, a UNION SELECT, a stacked statement or a SQL
   * comment.
   */
  SQL(false) {
    @Override
    boolean accepts(final String payload) {
      // Case-insensitive: "x' OR 1=1" matches the first branch, while "don't" does not, as "t" is
      // no keyword.
      return Patterns.SQL.matcher(payload).find();
    }
  },

  /**
   * Shell command substitution or an expression placeholder: a backtick, "$(", "${" or "#{".
   */
  EXPRESSION(false) {
    @Override
    boolean accepts(final String payload) {
      // A single backtick is enough; since this runs before TEXT, prose containing one is never
      // TEXT.
      return Patterns.EXPRESSION.matcher(payload).find();
    }
  },

  /**
   * A decimal number, optionally signed, with an optional fraction and exponent.
   */
  NUMBER(true) {
    @Override
    boolean accepts(final String payload) {
      // matches() needs the whole payload: "1.5e3", "-.5" and "7." pass, "1e" and "1,5" do not.
      return Patterns.NUMBER.matcher(payload).matches();
    }
  },

  /**
   * Letters, digits and underscores only, such as names, identifiers and keywords.
   */
  ALPHANUMERIC(true) {
    @Override
    boolean accepts(final String payload) {
      // Without this an empty payload would be ALPHANUMERIC; it falls through to TEXT instead.
      if (payload.length() == 0) {
        return false;
      }
      for (int i = 0; i < payload.length(); i++) {
        final char c = payload.charAt(i);
        // isLetterOrDigit accepts letters and digits of any script, not only ASCII.
        if (!Character.isLetterOrDigit(c) && c != '_') {
          return false;
        }
      }
      return true;
    }
  },

  /**
   * Prose: letters, digits, white space and the punctuation of ordinary sentences and e-mail
   * addresses. An empty payload counts as text.
   */
  TEXT(true) {
    @Override
    boolean accepts(final String payload) {
      for (int i = 0; i < payload.length(); i++) {
        final char c = payload.charAt(i);
        // Tested a char at a time, so the surrogate halves of a supplementary character fail every
        // test and the payload is not TEXT.
        if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && TEXT_PUNCTUATION.indexOf(c) < 0) {
          return false;
        }
      }
      return true;
    }
  },

  /**
   * No sanitizer could classify the payload; the rule decides whether that is safe.
   */
  UNDETERMINED(false) {
    @Override
    boolean accepts(final String payload) {
      return false;
    }
  };

  /**
   * Quotes and parentheses are accepted here only because SQL and the other harmful kinds are
   * tried first.
   */
  private static final String TEXT_PUNCTUATION = ".,:!?'-_@()";

  private final boolean safe;

  StringSanitizer(final boolean safe) {
    this.safe = safe;
  }

  abstract boolean accepts(String payload);

  /**
   * Returns the first sanitizer accepting the payload, or UNDETERMINED; a null payload is
   * UNDETERMINED.
   */
  public static StringSanitizer match(final String payload) {
    if (payload == null) {
      return UNDETERMINED;
    }
    // UNDETERMINED never accepts, so reaching it in the loop changes nothing.
    for (final StringSanitizer sanitizer : values()) {
      if (sanitizer.accepts(payload)) {
        return sanitizer;
      }
    }
    return UNDETERMINED;
  }

  /**
   * Whether payloads of this kind are harmless. UNDETERMINED is not; the rule's undetermined
   * setting applies to it instead.
   */
  public boolean isSafe() {
    return safe;
  }

  /**
   * Compiled once, when the first classification needs them.
   */
  private static final class Patterns {
    static final Pattern PATH_TRAVERSAL = Pattern.compile("(^|[/\\\\])\\.\\.([/\\\\]|$)");
    static final Pattern MARKUP = Pattern.compile("<[a-zA-Z/!?]|(?i:javascript\\s*:)");
    static final Pattern SQL = Pattern.compile(
        "(?i:['\"`]\\s*\\)*\\s*(or|and|union|select|insert|update|delete|drop|exec|having|order\\s+by|group\\s+by)\\b"
            + "|['\"`]\\s*\\)*\\s*(;|--|#|/\\*)"
            + "|\\bunion(\\s+all)?\\s+select\\b"
            + "|;\\s*(select|insert|update|delete|drop|create|alter|truncate|exec|shutdown)\\b"
            + "|/\\*.*\\*/)");
    static final Pattern EXPRESSION = Pattern.compile("`|\\$\\(|\\$\\{|#\\{");
    static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
  }
}
