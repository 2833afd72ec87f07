/*
 * Reads big-endian numbers and sub-sequences from a ByteSequence, advancing a cursor held as a
 * global index into the backing array. Each read checks the remaining bytes first and throws
 * FormatException with the current position and a caller-supplied description, leaving the cursor
 * unchanged. Marks record a position so that the bytes read after it can be recovered as a
 * sub-sequence.
 */
package valvirel.core.patch.cg.bytes;

public final class ByteStream {
	
	final ByteSequence sequence;
	private final int startOffset;
	private int globalOffset;
	private int limit;

	ByteStream(final ByteSequence sequence) {
		this.sequence = sequence;
		startOffset = globalOffset = sequence.offset;
		limit = sequence.offset + sequence.length;
	}

	public int readUByte(final String what) throws FormatException {
		return readIntN(what, Byte.BYTES);
	}

	public int readByte(final String what) throws FormatException {
		return (byte) readIntN(what, Byte.BYTES);
	}
	
	public int readUShort(final String what) throws FormatException {
		return readIntN(what, Short.BYTES);
	}

	public int readShort(final String what) throws FormatException {
		// The unsigned value is narrowed here: bytes FF FE give 65534, and the cast to short makes
		// that -2.
		return (short) readIntN(what, Short.BYTES);
	}
	
	public int readUInt(final String what) throws FormatException {
		final Mark start = mark();
		final int result = readIntN(what, Integer.BYTES);
		// A set top bit means the value exceeds Integer.MAX_VALUE; bytes FF FF FF FF give -1 and
		// are reported as 4294967295 at the position taken before reading.
		if (result < 0) {
			final long unsignedIntValue = result & 0xFFFFFFFFL;
			throw new FormatException(start, "Value of " + unsignedIntValue + " is too long and not supported");
		}
		return result;
	}

	public int readInt(final String what) throws FormatException {
		return readIntN(what, Integer.BYTES);
	}

	public boolean atEof() {
		return getRemainingByteCount() == 0;
	}

	public void verifyEof() throws FormatException {
		final int remaining = getRemainingByteCount();
		if (remaining > 0) {
			throw new FormatException(globalOffset, sequence, "Expected end of file, got " + remaining + " bytes remaining", null);
		}
	}

	public ByteSequence readBytes(final String what, final int length) throws FormatException {
		isReadable(what, length);
		// The result shares the backing array and is named after what, so later errors inside it
		// mention that name.
		final ByteSequence result = sequence.subSequence(globalOffset - sequence.offset, length, what);
		globalOffset += length;
		return result;
	}

	public Mark mark() {
		return new Mark(this, globalOffset);
	}

	public int getRemainingByteCount() {
		return limit - globalOffset;
	}

	public int getReadOffset() {
		return globalOffset - startOffset;
	}

	ByteSequence getMarkedBytesFrom(final int startOffset) {
		return sequence.subRange(startOffset - sequence.offset, globalOffset - sequence.offset);
	}

	private int readIntN(final String what, int size) throws FormatException {
		isReadable(what, size);
		int res = 0;
		while (size-- > 0) {
			// Masking with 0xFF stops sign extension of the byte before it is shifted in.
			res = (res << Byte.SIZE) | (((int) sequence.data[globalOffset++]) & 0xFF);
		}
		return res;
	}

	private void isReadable(final String what, int size) throws FormatException {
		final int remaining = getRemainingByteCount();
		if (size <= remaining) {
			return;
		}
		throw new FormatException(globalOffset, sequence,
				"Malformed " + what + ", required " + size + " bytes but only " + remaining + " left", null);
	}

}
