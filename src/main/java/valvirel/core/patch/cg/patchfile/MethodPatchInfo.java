/*
 * Holds one method's entry in a patch file: its name and descriptor, resolved as UTF8 constants
 * from the file's pool, and its patch variants parsed in stream order. parse reads from the
 * stream's current position, so the caller must already have consumed everything before the entry.
 * It wraps any format or pool error with the entry's index and start mark.
 */
package valvirel.core.patch.cg.patchfile;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class MethodPatchInfo {
	private final String name;
	private final String descriptor;
	private final MethodPatchVariant[] patchVariants;

	private MethodPatchInfo(final String name, final String descriptor, final MethodPatchVariant[] patchVariants) {
		this.name = name;
		this.descriptor = descriptor;
		this.patchVariants = patchVariants;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public MethodPatchVariant[] getPatchVariants() {
		return patchVariants;
	}

	/**
	 * Compares the stored name and descriptor with those of a method.
	 */
	public boolean isApplicable(final String methodName, final String methodDescriptor) {
		return name.equals(methodName) && descriptor.equals(methodDescriptor);
	}
	
	public static MethodPatchInfo parse(final ConstantPool pool, final ByteStream stream, final int index) throws FormatException {
		final Mark methodStart = stream.mark();
		try {
			// The reads follow the file layout: name index, descriptor index, then variant count.
			// Each variant then reads its own bytes straight after.
			final String name = pool.get(Constants.UTF8, stream.readUShort("name index"));
			final String descriptor = pool.get(Constants.UTF8, stream.readUShort("descriptor index"));
			final int patchVariantCount = stream.readUShort("patch variant count");
			final MethodPatchVariant[] patchVariants = new MethodPatchVariant[patchVariantCount];
			for (int i = 0; i < patchVariantCount; i ++) {
				patchVariants[i] = MethodPatchVariant.parse(pool, stream, i);
			}
	
			return new MethodPatchInfo(name, descriptor, patchVariants);
		}
		catch (FormatException e) {
			// Both failure kinds become one FormatException at the entry start that keeps the
			// cause. An error inside variant 2 of method 5 therefore names both indexes in its
			// chain.
			throw new FormatException(methodStart, "Malformed method patch info index=" + index, e);
		}
		catch (PoolAccessException e) {
			throw new FormatException(methodStart, "Malformed method patch info index=" + index, e);
		}
	}
}
