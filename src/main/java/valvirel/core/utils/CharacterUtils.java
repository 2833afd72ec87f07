/*
 * Flags ASCII control codes 0 to 31 and DEL 127; negative values also pass.
 */
package valvirel.core.utils;

final class CharacterUtils {

  static boolean isCntrl(int ch) {
    return ch <= 0x1f || ch == 0x7f;
  }
}
