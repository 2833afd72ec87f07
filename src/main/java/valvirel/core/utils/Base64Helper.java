package valvirel.core.utils;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 in the basic alphabet, with padding.
 */
public final class Base64Helper {

    private Base64Helper() {
    }

    public static String encode(byte[] data) {
        // No line breaks are inserted, and a null array throws NullPointerException.
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Text that is not valid Base64 fails as an IOException, like any other unreadable input.
     */
    public static byte[] decode(String base64) throws IOException {
        try {
            // The basic decoder rejects URL-safe characters and line breaks.
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid Base64 text", invalid);
        }
    }
}
