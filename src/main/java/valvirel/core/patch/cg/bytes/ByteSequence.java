/*
 * Represents a window (offset, length) over a byte array without copying it, with an optional name
 * and a link to the sequence it was cut from. Sub-sequences share the same array, so the offset
 * fields are global indexes into it while public methods take offsets local to the window.
 * ByteStream reads through a sequence, and FormatException uses the name, parent chain and hex
 * helpers to describe where malformed input sits.
 */
package valvirel.core.patch.cg.bytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import valvirel.core.utils.StringUtils;

public final class ByteSequence implements Bytes {

	// Distinct instance, so that identity comparison tells the default name from a user-provided one
	private static final String DEFAULT_NAME = new String(ByteSequence.class.getSimpleName());

	private static final int ONE_LINER = 80;
	private static final String HEX_ALPHABET = "0123456789ABCDEF";

	/**
	 * Shared backing array; offset and length below are the window's global start and size within
	 * it.
	 */
	final byte[] data;
	final int offset;
	final int length;

	private final String name;
	/**
	 * Sequence this one was cut from, or null for a root; only the diagnostic text reads it.
	 */
	private final ByteSequence parent;

	private int cachedHashCode;

	public ByteSequence(final byte[] data) {
		this(data, DEFAULT_NAME);
	}

	public ByteSequence(final byte[] data, final String name) {
		this(data, 0, data.length, name, null);
	}

	private ByteSequence(final byte[] data, final int offset, final int length, final String name,
			final ByteSequence parent) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		// Names that StringUtils.isBlank rejects fall back to the shared default instance, which
		// keeps the identity check in hasUserProvidedName meaningful.
		this.name = StringUtils.isBlank(name) ? DEFAULT_NAME : name;
		this.parent = parent;
	}

	public ByteSequence subSequence(final int localOffset, final int length) {
		return subSequence(localOffset, length, null);
	}

	public ByteSequence subSequence(final int localOffset, final int length, final String name) {
		// localOffset may equal this.length, which yields an empty sequence at the end; with
		// length 10, subSequence(4, 6) is accepted and subSequence(4, 7) is rejected.
		if (localOffset < 0 || localOffset > this.length) {
			throw new IllegalArgumentException(
					"Local subsequence offset " + localOffset + " is out of range (0, " + this.length + ")");
		}
		if (length < 0 || length > this.length - localOffset) {
			throw new IllegalArgumentException("Subsequence length " + length + " is out of range (0, "
					+ (this.length - localOffset) + ")");
		}
		return new ByteSequence(data, offset + localOffset, length, name, this);
	}

	public ByteSequence subRange(final int startLocalOffset, final int endLocalOffset) {
		return subRange(startLocalOffset, endLocalOffset, null);
	}

	public ByteSequence subRange(final int startLocalOffset, final int endLocalOffset, final String name) {
		if (startLocalOffset < 0 || startLocalOffset > length) {
			throw new IllegalArgumentException(
					"Start local offset " + startLocalOffset + " is out of range (0, " + length + ")");
		}
		// The end is exclusive, so subRange(2, 2) gives an empty sequence.
		if (endLocalOffset < startLocalOffset || endLocalOffset > length) {
			throw new IllegalArgumentException("End local offset " + endLocalOffset + " is out of range ("
					+ startLocalOffset + ", " + length + ")");
		}
		return new ByteSequence(data, offset + startLocalOffset, endLocalOffset - startLocalOffset, name, this);
	}

	public ByteStream openStream() {
		return new ByteStream(this);
	}

	public int byteAt(final int offset) {
		if (offset < 0 || offset >= length) {
			throw new IllegalArgumentException("Invalid byte offset " + offset + ", should be in range (0, "
					+ (length - 1) + ")");
		}
		return data[this.offset + offset];
	}

	public String asUtf8String() throws FormatException {
		final ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, length);
		try {
			final DataInputStream dis = new DataInputStream(bis);
			try {
				// readUTF expects a two-byte big-endian length prefix followed by modified UTF-8,
				// so the whole window must be exactly one such record, with no bytes left after
				// it.
				final String result = dis.readUTF();
				if (dis.read() >= 0) {
					throw new FormatException(offset, this, "Invalid UTF-8 string (trailing bytes)", null);
				}
				return result;
			} catch (final IOException e) {
				throw new FormatException(offset, this, "Invalid UTF-8 strintg", e);
			} finally {
				try {
					dis.close();
				} catch (final IOException ignored) {
				}
			}
		} finally {
			try {
				bis.close();
			} catch (final IOException ignored) {
			}
		}
	}

	@Override
	public int getByteCount() {
		return length;
	}

	@Override
	public void copyTo(final byte[] destination, final int offset) {
		System.arraycopy(data, this.offset, destination, offset, length);
	}

	@Override
	public int hashCode() {
		// A zero cache means not yet computed; content whose hash really is 0 is simply recomputed
		// on every call.
		final int maybeCached = cachedHashCode;
		if (maybeCached != 0) {
			return maybeCached;
		}
		int result = 1;
		final int end = offset + length;
		for (int i = offset; i < end; ++i) {
			// Same formula as Arrays.hashCode, but over the window only, so equal content gives
			// equal hashes whatever the name or parent, matching equals.
			result = 31 * result + data[i];
		}
		cachedHashCode = result;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ByteSequence)) {
			return false;
		}
		final ByteSequence other = (ByteSequence)obj;
		if (length != other.length) {
			return false;
		}
		final int thisEnd = offset + length;
		int ti = offset;
		int oi = other.offset;
		while (ti < thisEnd) {
			if (data[ti] != other.data[oi]) {
				return false;
			}
			++ti;
			++oi;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(ONE_LINER);

		appendName(sb);

		// The printed offset is the global index in the backing array; the offset relative to the
		// parent comes from appendHierarchy.
		sb.append("(offset=").append(offset).append(",len=").append(length);
		if (length > 0) {
			sb.append(",content=0x");
		}
		appendContentAsHex(sb, data, offset, length);
		sb.append(')');
		appendHierarchy(sb);
		return sb.toString();
	}

	void appendSubSequenceAt(final StringBuilder output, final int globalOffset) {
		// Prints from globalOffset to the end of this window: with offset 4, length 10 and
		// globalOffset 7, that is up to 7 bytes.
		appendContentAsHex(output, data, globalOffset, length - (globalOffset - offset));
	}

	boolean isInterestingContext() {
		// A default-named root adds nothing beyond the offset, so FormatException leaves out the
		// context suffix for it.
		return parent != null || hasUserProvidedName();
	}

	void appendName(final StringBuilder sb) {
		sb.append(name);
	}

	void appendHierarchy(final StringBuilder sb) {
		if (parent == null) {
			return;
		}
		// Walks up to the root, printing each link's offset within its parent and naming the
		// parent only when it has a parent or a user name; for an unnamed root holding "header" at
		// 4, which holds "magic" at 2, magic prints "@2 in header@4".
		for (ByteSequence current = this; current.parent != null; current = current.parent) {
			final ByteSequence parent = current.parent;
			sb.append("@").append(current.offset - parent.offset);
			if (parent.parent != null || parent.hasUserProvidedName()) {
				sb.append(" in ");
				parent.appendName(sb);
			}
		}
	}

	private static void appendContentAsHex(final StringBuilder sb, final byte[] data, final int offset,
			final int sequenceLength) {
		// Caps the sample at 16 bytes and appends "..." when the content is longer.
		final int sampleCount = Math.min(sequenceLength, 16);
		for (int end = offset + sampleCount, i = offset; i < end; ++i) {
			final int b = data[i];
			// The mask makes sign extension harmless: byte 0xAB reads as -85, -85 >> 4 & 0xF is
			// 0xA and -85 & 0xF is 0xB, giving "AB".
			sb.append(HEX_ALPHABET.charAt(b >> 4 & 0xF)).append(HEX_ALPHABET.charAt(b & 0xF));
		}
		if (sampleCount < sequenceLength) {
			sb.append("...");
		}
	}

	private boolean hasUserProvidedName() {
		return name != DEFAULT_NAME; // identity check against the default instance
	}

}
