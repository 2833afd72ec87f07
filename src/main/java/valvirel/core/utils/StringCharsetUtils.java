/*
 * Encodes a string with the given Charset; a null string or charset throws NullPointerException.
 */
package valvirel.core.utils;

import java.nio.charset.Charset;

/**
 * Charset helpers for strings.
 */
public final class StringCharsetUtils {

	public static byte[] getBytes(final String string, Charset charset) {
        return string.getBytes(charset);
	}

}
