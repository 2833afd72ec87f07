/*
 * Static checks that classify policy files by name, by access and, for zip archives, by the first
 * four bytes of content.
 */
package valvirel.core.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class PolicyFileUtils {

  private static final String ARMR_FILE_EXTENSION = ".armr";
  static final String ZIP_FILE_EXTENSION  = ".zip";
  private static final long ZIP_FILE_SIGNATURE = 0x504b0304L;

  public static boolean isValidArmrFile(File fileEntry) {
    // Case-insensitive and based on the name only. The name must be longer than the extension, so
    // "a.ARMR" passes but ".armr" alone does not.
    return fileEntry != null && fileEntry.getName().length() > ARMR_FILE_EXTENSION.length() &&
           fileEntry.getName().toLowerCase(Locale.ROOT).endsWith(ARMR_FILE_EXTENSION);
  }

  static boolean canAccessFile(File fileEntry) {
    return fileEntry != null && fileEntry.isFile() &&
            fileEntry.canRead();
  }

  static boolean isZipFile(File fileEntry) {
    boolean zipExtension = fileEntry.getPath().toLowerCase(Locale.ROOT).endsWith(ZIP_FILE_EXTENSION);
    if (!zipExtension) {
      return false;
    }
    // A .zip name is not enough; the leading four bytes, read big-endian, must match
    // ZIP_FILE_SIGNATURE.
    return getFileSignature(fileEntry) == ZIP_FILE_SIGNATURE;
  }

  private static int getFileSignature(File fileEntry) {
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(fileEntry);
      return (readInt(fis));
    }
    catch (Exception ignored) {
    }
    finally {
      try {
        if (fis != null) {
          fis.close();
        }
      }
      catch (IOException ignored) {
      }
    }
    // Any failure to open or read yields 0, which never equals the signature.
    return 0;
  }

  private static int readInt(InputStream in) throws IOException {
    // A -1 from end of stream sets the high bits, so a file shorter than four bytes gives a
    // negative value and never matches.
    return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
  }

}
