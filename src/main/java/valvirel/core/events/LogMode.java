/*
 * Chooses where log output goes, and BOTH answers true to both checks. from matches names without
 * regard to case, so "remote" gives REMOTE. Any other text, including null, throws
 * IllegalArgumentException.
 */
package valvirel.core.events;

enum LogMode {
  LOCAL,
  REMOTE,
  BOTH;

  boolean shouldLogRemotely() {
    return (this == REMOTE || this == BOTH);
  }

  boolean shouldLogLocally() {
    return (this == LOCAL || this == BOTH);
  }

  static LogMode from(String text) {
    if (LOCAL.name().equalsIgnoreCase(text)) {
      return LOCAL;
    } else if (REMOTE.name().equalsIgnoreCase(text)) {
      return REMOTE;
    } else if (BOTH.name().equalsIgnoreCase(text)) {
      return BOTH;
    }
    throw new IllegalArgumentException(text);
  }
}
