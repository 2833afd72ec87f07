/*
 * Sized content that ByteArrayWriter copies into an array at a given offset.
 */
package valvirel.core.patch.cg.bytes;

public interface Bytes {
	
	int getByteCount();
	void copyTo(byte[] destination, int offset);
	
}
