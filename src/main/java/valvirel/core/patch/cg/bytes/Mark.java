/*
 * Remembers a stream position; getMarkedBytes returns what the stream has read since then, sharing
 * the backing array.
 */
package valvirel.core.patch.cg.bytes;

public final class Mark {
	
	final ByteStream stream;
	final int startOffset;
	
	Mark(final ByteStream stream, final int startOffset) {
		this.stream = stream;
		this.startOffset = startOffset;
	}
	
	public ByteSequence getMarkedBytes() {
		return stream.getMarkedBytesFrom(startOffset);
	}

}
