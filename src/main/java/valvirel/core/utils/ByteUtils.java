/*
 * Searches byte arrays for byte sequences and decodes big-endian ints. indexOf and lastIndexOf try
 * each start position where the token still fits and compare with matches. contains delegates to
 * indexOf, and startsWith compares at the first non-whitespace byte. A null haystack gives
 * NOT_FOUND or false, while a null token fails on token.length.
 */
package valvirel.core.utils;

/**
 * Helpful utilities for dealing with byte arrays.
 *
 */
public class ByteUtils {

  public static final int NOT_FOUND = -1;

  public static boolean contains(byte[] bytes, byte[] token) {
    return indexOf(bytes, token, 0) > NOT_FOUND;
  }


  public static boolean contains(byte[] bytes, byte[] token, int from){
    return indexOf(bytes, token, from) > NOT_FOUND;
  }


  public static boolean startsWith(byte[] bytes, byte[] token) {
    if (bytes == null){
      return false;
    }

    if (token.length > bytes.length){
      return false;
    }

    // Equal lengths need a whole-array match, so leading whitespace is not skipped in this case.
    if (token.length == bytes.length){
      return matches(token, 0, bytes);
    }

    for (int i = 0; i < bytes.length; i++){
      // Example: bytes "  <a" with token "<a": positions 0 and 1 are spaces, position 2 fits (2+2
      // <= 4) and matches, so the result is true.
      if (i + token.length > bytes.length){
        return false;
      }

      // leading whitespace is skipped before matching
      if (!isWhitespace(bytes[i])){
        return matches(bytes, i, token);
      }
    }
    return false;
  }


  public static int indexOf(byte[] bytes, byte[] token){
    return indexOf(bytes, token, 0);
  }


  public static int indexOf(byte[] bytes, byte[] token, int from){
    if (bytes == null){
      return NOT_FOUND;
    }

    if (token.length > bytes.length){
      return NOT_FOUND;
    }

    if (token.length == bytes.length){
      return matches(token, 0, bytes) ? 0 : NOT_FOUND;
    }

    // Returns as soon as the token no longer fits: for 5 bytes and a 2-byte token, the last start
    // tried is 3.
    for (int i = from; i < bytes.length; i++){
      if (i + token.length > bytes.length){
        return NOT_FOUND;
      }
      if (matches(bytes, i, token)){
        return i;
      }
    }
    return NOT_FOUND;
  }

  public static int lastIndexOf(byte[] bytes, byte[] token){
    if (bytes == null){
      return NOT_FOUND;
    }

    if (token.length > bytes.length){
      return NOT_FOUND;
    }

    if (token.length == bytes.length){
      return matches(token, 0, bytes) ? 0 : NOT_FOUND;
    }

    // Scans backwards from the last start where the token fits, so the first hit is the rightmost
    // one.
    for (int i = bytes.length - token.length; i >= 0; i--){
      if (matches(bytes, i, token)){
        return i;
      }
    }
    return NOT_FOUND;
  }

  /**
   * Does no bounds checks; callers keep offset + token.length within bytes.
   */
  private static boolean matches(byte[] bytes, int offset, byte[] token){
    for (int subIndex = 0; subIndex < token.length; subIndex++){
      if (bytes[offset + subIndex] != token[subIndex]){
        return false;
      }
    }
    return true;
  }


  public static int nextNonWhitespaceIndex(byte[] bytes, int from){
    if (bytes == null){
      return NOT_FOUND;
    }

    for (int i = from; i < bytes.length; i++){
      if (!isWhitespace(bytes[i])){
        return i;
      }
    }
    return NOT_FOUND;
  }


  public static boolean isWhitespace(byte b){
    return Whitespace.isWhitespace(b);
  }


  /**
   * Null and empty arrays count as whitespace.
   */
  public static boolean isWhitespace(byte[] bytes){
    return Whitespace.isWhitespace(bytes);
  }

  private static class Whitespace{
    private static final byte SPACE = " ".getBytes()[0];
    private static final byte NL = "\n".getBytes()[0];
    private static final byte CR = "\r".getBytes()[0];
    private static final byte TAB = "\t".getBytes()[0];
    private static final byte FORM_FEED = "\f".getBytes()[0];
    /**
     * Java has no escape for vertical tab, so its code is written numerically.
     */
    private static final byte VTAB = 0x0B;

    private static boolean isWhitespace(byte b){
      return (SPACE == b
          || NL == b
          || CR == b
          || TAB == b
          || FORM_FEED == b
          || VTAB == b);
    }

    private static boolean isWhitespace(byte[] bytes){
      if (bytes == null){
        return true;
      }
      for (byte b: bytes){
        if (!isWhitespace(b)){
          return false;
        }
      }
      return true;
    }
  }


  public static int intValue(byte[] data) {
    // Masking with 0xff keeps negative bytes from sign-extending; {0, 0, 1, 2} gives 258.
    return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | ((data[3] & 0xff) << 0);
  }

  public static int intValue(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | ((data[offset + 3] & 0xff) << 0);
  }
}
