/*
 * Joins a method's prologue with its attributes bytes; a 6-byte prologue and 20-byte attributes
 * count 26 bytes, with the attributes written at offset + 6.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.Bytes;

final class WriteOnlyPatchedMethod implements Bytes {

	private final Bytes	prologue;
	private final Bytes	attributes;

	WriteOnlyPatchedMethod(Bytes prologue, Bytes attributes) {
		this.prologue = prologue;
		this.attributes = attributes;
	}

	@Override
	public int getByteCount() {
		return prologue.getByteCount() + attributes.getByteCount();
	}

	@Override
	public void copyTo(byte[] dest, int offset) {
		prologue.copyTo(dest, offset);
		attributes.copyTo(dest, offset + prologue.getByteCount());
	}

}
