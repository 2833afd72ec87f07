package valvirel.core.patch.cg.classfile;

import java.util.List;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;

/**
 * Write-only representation of all methods data.
 */
final class WriteOnlyPatchedMethods implements Bytes {

	private final List<WriteOnlyPatchedMethod>	methods;
	private final int							size;

	WriteOnlyPatchedMethods(List<WriteOnlyPatchedMethod> methods) {
		this.methods = methods;

		int methodsSize = 0;
		for (WriteOnlyPatchedMethod m : methods) {
			methodsSize += m.getByteCount();
		}

		// u2 method count followed by the methods
		this.size = 2 + methodsSize;
	}

	@Override
	public int getByteCount() {
		return size;
	}

	/**
	 * Writes the method count followed by each method to the specified target
	 * array.
	 */
	@Override
	public void copyTo(byte[] dest, int offset) {
		// The writer is checked to be filled at the end, so the count and the methods must add up
		// to the precomputed size.
		ByteArrayWriter w = new ByteArrayWriter(dest, offset, getByteCount());

		w.writeShort(methods.size());
		for (WriteOnlyPatchedMethod m : methods) {
			w.writeBytes(m);
		}

		w.verifyFilled();
	}

}
