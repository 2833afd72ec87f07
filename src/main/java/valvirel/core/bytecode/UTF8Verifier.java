/*
 * Checks that the bytes from currPos up to length form one-, two- or three-byte UTF-8 sequences
 * with no zero byte, moving i past each continuation byte it checks.
 */
package valvirel.core.bytecode;

public final class UTF8Verifier {
	
	private static final byte CONTINUATION_BYTE = (byte) 0x80;
	private static final byte TWO_BYTE_ENCODING = (byte) 0xC0;
	private static final byte THREE_BYTE_ENCODING = (byte) 0xE0;
	private static final byte FOUR_BYTE_ENCODING = (byte) 0xF0;

	public static boolean verify(final byte[] utf8, int currPos, final int length) {
		for (int i = currPos; i < length; ++i) {
			// Bytes are sign-extended to int, and the byte constants are too, so 0xC3 & ~0x1f
			// equals TWO_BYTE_ENCODING; this mask is zero only for 0x00 to 0x7F.
			if ((utf8[i] & ~0x7f) == 0) {
				if (utf8[i] == 0) {
					return false;
				}
				++currPos;
			} else if ((utf8[i] & ~0x1f) == TWO_BYTE_ENCODING) {
				currPos += 2;
				// currPos marks the end of the current sequence, so passing length means the
				// sequence is cut off.
				if (currPos > length) {
					return false;
				}
 				++i;
				if ((utf8[i] & ~0x3f) != CONTINUATION_BYTE) return false;
			} else if ((utf8[i] & ~0xf) == THREE_BYTE_ENCODING) {
				currPos += 3;
				if (currPos > length) {
					return false;
				}
				++i;
				if ((utf8[i] & ~0x3f) != CONTINUATION_BYTE) return false;
				++i;
				if ((utf8[i] & ~0x3f) != CONTINUATION_BYTE) return false;
			} else {
				return false;
			}
		}
		return true;
	}

}
