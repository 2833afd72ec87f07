package valvirel.core.patch.cg;

import java.io.PrintWriter;

public class PatchLoggingUtil {

  private static final String HEX_ALPHABET = "0123456789ABCDEF";

  /** Writes the content of passed byte array as texts in lines of 40 bytes. */
  public static void dumpBinary(PrintWriter writer, byte[] content) {
    // Empty input still ends with a line break so the next log line starts cleanly.
    if (content.length == 0) {
      writer.println();
      return;
    }

    for (int i = 0; i < content.length; i++) {
      if (i % 40 == 0) {
        writer.printf("%n      ");
      }
      int nextByte = content[i];
      writer.print(HEX_ALPHABET.charAt((nextByte >> 4) & 0xF));
      writer.print(HEX_ALPHABET.charAt(nextByte & 0xF));
    }

    writer.println();
  }
}
