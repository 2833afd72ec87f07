/*
 * Holds one patch variant: the checksums it is bound to, the offsets of constant pool indexes
 * inside its attributes blob, the constants those indexes named in the patch file's pool, and the
 * blob itself. parse reads the layout and then resolves each offset against the file's pool.
 * generatePatchedBytes later rewrites each of those indexes to the index of the same constant in a
 * target pool being built, and leaves every other blob byte as read.
 */
package valvirel.core.patch.cg.patchfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class MethodPatchVariant {
	private final int[] checksums;
	private final int[] relocations;
	/**
	 * Parallel to relocations: element i is the constant whose index sits at offset
	 * relocations[i].
	 */
	private final List<Constant<?>> relocatedConstanst;
	private final ByteSequence attributesBlob;

	private MethodPatchVariant(final int[] checksums, final int[] relocations, final List<Constant<?>> relocatedConstanst, final ByteSequence attributesBlob) {
		this.checksums = checksums;
		this.relocations = relocations;
		this.relocatedConstanst = relocatedConstanst;
		this.attributesBlob = attributesBlob;
	}

	public int[] getChecksums() {
		return checksums;
	}

	public int[] getRelocations() {
		return relocations;
	}

	public List<Constant<?>> getRelocatedConstanst() {
		return relocatedConstanst;
	}

	public ByteSequence getAttributesBlob() {
		return attributesBlob;
	}
	
	public boolean applicableToChecksum(final int methodChecksum) {
		if (checksums.length == 0) {
			return true;
		}

		for (final int checksum: checksums) {
			if (checksum == methodChecksum) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a fresh copy of the blob with each relocated index replaced. The builder may gain
	 * constants along the way, and the written indexes refer to the pool that builder produces.
	 */
	public Bytes generatePatchedBytes(final ConstantPool originalPool, final ConstantPoolBuilder builder) throws PoolAccessException {
		final byte[] result = new byte[attributesBlob.getByteCount()];
		attributesBlob.copyTo(result, 0);
		for (int i = 0; i < relocations.length; i ++) {
			final Constant<?> originalConstant = relocatedConstanst.get(i);		
			final int newIndex = builder.addIfNotExistsAndGetIndex(originalConstant);
			final int relocationOffset = relocations[i];
			// Written high byte first: a new index of 300 (0x012C) becomes the bytes 0x01, 0x2C.
			result[relocationOffset + 0] = (byte) (newIndex >> 8);
			result[relocationOffset + 1] = (byte) (newIndex);
		}

		return new ByteSequence(result);										
	}

	public static MethodPatchVariant parse(final ConstantPool pool, final ByteStream stream, final int index) throws FormatException {
		final Mark mark = stream.mark();
		try {
			final int checksumCount = stream.readUShort("checksum count");
			final int[] checksums = new int[checksumCount];
			for (int i = 0; i < checksumCount; i ++) {
				checksums[i] = stream.readInt("checksum");
			}
	
			final int relocationsCount = stream.readUShort("relocation count");
			// Marks the start of the relocation table, so linking errors point there rather than
			// at the blob.
			final Mark relocationsMark = stream.mark();
			final int[] relocations = new int[relocationsCount];
			for (int i = 0; i < relocationsCount; i ++) {
				relocations[i] = stream.readUInt("relocation");
			}
	
			final int attributesBlobLength = stream.readUInt("attributes blob length");
			final ByteSequence attributesBlob = stream.readBytes("attributes blob", attributesBlobLength);
			// Linking runs only after the blob is read, because each offset is checked against the
			// blob's length and its index bytes are read from the blob.
			final List<Constant<?>> cachedConstants = linkConstants(relocationsMark, pool, relocations, attributesBlob);
			
			return new MethodPatchVariant(checksums, relocations, cachedConstants, attributesBlob);
		}
		catch (FormatException e) {
			throw new FormatException(mark, "Malformed method patch variant index=" + index, e);
		}
	}

	private static List<Constant<?>> linkConstants(final Mark relocationsMark, final ConstantPool pool, final int[] relocations, final ByteSequence attributesBlob) throws FormatException {
		final List<Constant<?>> result = new ArrayList<>(relocations.length);
		for (int relocationOffset: relocations) {
			// each relocation points to a two-byte big-endian constant pool index inside the blob
			if (relocationOffset < 0 || relocationOffset >= attributesBlob.getByteCount() - 1) {
				throw new FormatException(relocationsMark, "Relocation offset " + relocationOffset + " is outside of the attributes blob range of (0, " + (attributesBlob.getByteCount() - 1) + ")");
			}
			final int highByte = attributesBlob.byteAt(relocationOffset + 0) & 0xff;
			final int lowByte = attributesBlob.byteAt(relocationOffset + 1) & 0xff;
			final int constIndex = (highByte << 8) | lowByte;
			final Constant<?> constant;
			try {
				// This lookup accepts any constant kind, unlike the UTF8-only reads used for
				// names.
				constant = pool.get(constIndex);
			}
			catch (PoolAccessException e) {
				throw new FormatException(relocationsMark, "Illegal constant reference " + constIndex + " in the attributes blob at " + relocationOffset, e);
			}
			result.add(constant);
		}

		return result;
	}
}
