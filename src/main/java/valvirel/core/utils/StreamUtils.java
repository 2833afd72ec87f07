package valvirel.core.utils;

import java.util.zip.GZIPInputStream;

/**
 * Utilities for this module.
 *
 */
public final class StreamUtils {

	private StreamUtils() {
		// This is never meant to be instantiated; the constructor throws if reflection tries it.
		throw new AgentInstantiationError();
	}

	/**
	 * Checks whether the byte stream is GZIP Compressed.
	 * Compressed files begin with
	 *   the byte[] {(byte) (GZIPInputStream.GZIP_MAGIC), (byte) (GZIPInputStream.GZIP_MAGIC >> 8)} magic number,
	 *    which translates to  the byte[] {(byte) 0x1f, (byte) 0x8b}
	 *
	 * @param bytestream is the byte[]
	 * @return true bytestream is GZIP compressed, otherwise false;
	 */
	public static boolean isGZIPCompressed(final byte[] bytestream) {
		// More than two bytes are required, so a stream made of only the two magic bytes returns
		// false. The magic constant is split low byte first, matching the little-endian order of
		// the header.
		return bytestream != null && bytestream.length > 2 && bytestream[0] == (byte) (GZIPInputStream.GZIP_MAGIC)
				&& bytestream[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
	}

}
