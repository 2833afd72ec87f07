package valvirel.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class provides utility methods for
 * handling input streams
 *
 */
public final class InputStreamUtils {

  /**
   * Reads as many bytes as the stream reports to be
   * available and closes the stream.
   *
   * @param is input stream to read from
   * @return the byte array with the bytes read from the stream
   * or null if the input stream is null
   */
  public static byte[] getBytes(final InputStream is) throws IOException {
    if (is == null) {
      return null;
    }

    try {
      // available() is only an estimate, so the result may hold fewer bytes than the stream
      // contains, and zero gives an empty array.
      final int size = is.available();
      byte[] buf = new byte[size];
      int count = 0;
      while (count < buf.length) {
        final int len = is.read(buf, count, buf.length - count);
        // read returns -1 at end of stream; stopping here avoids an endless loop and leaves count
        // at the number of bytes actually read.
        if (len < 0) {
          break;
        }
        count += len;
      }

      // the stream ended early, so trim the buffer
      if (count < buf.length) {
        buf = Arrays.copyOf(buf, count);
      }

      return buf;
    } finally {
      // The stream is closed on every path, including when reading fails.
      is.close();
    }
  }

}
