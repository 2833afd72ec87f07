/*
 * Reports malformed input at a global offset into a ByteSequence's backing array. The message is
 * built lazily from the reason, a hex sample of the bytes at that offset, and the name and
 * ancestry of the sequence.
 */
package valvirel.core.patch.cg.bytes;

import java.io.IOException;

public class FormatException extends IOException {
	
	private static final long serialVersionUID = 1L;
	
	private final int globalOffset;
	private final ByteSequence underlyingBytes;
	private final String reason;
	
	public FormatException(final Mark mark, final String reason) {
		// Reports at the mark's start, pointing at the beginning of the field rather than where
		// reading stopped.
		this(mark.startOffset, mark.stream.sequence, reason, null);
	}
	
	public FormatException(final Mark mark, final String reason, final Throwable cause) {
		this(mark.startOffset, mark.stream.sequence, reason, cause);
	}
	
	FormatException(final int globalOffset, final ByteSequence underlyingBytes, final String reason, final Throwable cause) {
		super(cause);
		this.globalOffset = globalOffset;
		this.underlyingBytes = underlyingBytes;
		this.reason = reason;
	}
	
	@Override
	public String getMessage() {
		final StringBuilder sb = new StringBuilder();
		sb.append(reason).append(" (offset=").append(globalOffset);
		// The hex sample is left out when the offset is at or past the end of the sequence, such
		// as for truncated input.
		if (globalOffset < underlyingBytes.offset + underlyingBytes.getByteCount()) {
			sb.append(",lookingAt=0x");
			underlyingBytes.appendSubSequenceAt(sb, globalOffset);
		}
		sb.append(')');
		if (underlyingBytes.isInterestingContext()) {
			sb.append(" @").append(globalOffset - underlyingBytes.offset).append(" in ");
			underlyingBytes.appendName(sb);
			underlyingBytes.appendHierarchy(sb);
		}
		return sb.toString();
	}

}
