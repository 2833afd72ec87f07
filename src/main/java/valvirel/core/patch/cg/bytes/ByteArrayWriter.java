/*
 * Writes big-endian numbers and Bytes content into a fixed window of a caller's array, advancing a
 * cursor and refusing any write past the window end; verifyFilled then confirms the whole window
 * was written.
 */
package valvirel.core.patch.cg.bytes;

public final class ByteArrayWriter {

	private final byte[] output;
	private int writeOffset;
	/**
	 * Exclusive end of the window, computed as offset plus length.
	 */
	private final int limit;

	public ByteArrayWriter(final byte[] output) {
		this(output, 0, output.length);
	}

	public ByteArrayWriter(final byte[] output, final int offset, final int length) {
		this.output = output;
		writeOffset = offset;
		limit = offset + length;
	}

	public void writeByte(final int value) {
		writeNumberBytes(Byte.BYTES, value);
	}

	public void writeShort(final int value) {
		writeNumberBytes(Short.BYTES, value);
	}

	public void writeInt(final int value) {
		writeNumberBytes(Integer.BYTES, value);
	}

	public void writeBytes(final Bytes bytes) {
		final int writeSize = bytes.getByteCount();
		ensureCapacity(writeSize);
		bytes.copyTo(output, writeOffset);
		writeOffset += writeSize;
	}

	public void verifyFilled() {
		if (writeOffset < limit) {
			throw new IllegalStateException("Not enough buffer filled, missing " + (limit - writeOffset) + " bytes");
		}
	}

	private void writeNumberBytes(final int size, final int value) {
		ensureCapacity(size);
		// Emits the highest byte first: writeShort(0x1234) writes 0x12 with a shift of 8, then
		// 0x34 with a shift of 0; bits above size bytes are dropped, so writeByte(0x1FF) writes
		// 0xFF.
		for (int offset = (size - 1) * Byte.SIZE, i = 0; i < size; ++i, offset -= Byte.SIZE) {			
			output[writeOffset] = (byte)(value >> offset);
			++writeOffset;
		}
	}

	private void ensureCapacity(final int writeSize) {
		if (writeSize > limit - writeOffset) {
			throw new IllegalArgumentException("Byte array has not enough space to put " + writeSize + " bytes, only "
					+ (limit - writeOffset) + " bytes is available");
		}
	}
	
}
