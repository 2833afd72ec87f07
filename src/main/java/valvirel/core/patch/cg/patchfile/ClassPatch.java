package valvirel.core.patch.cg.patchfile;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Patch file (*.classpatch) format
 * u4 magic [must match PATCH_FILE_MAGIC]
 * u2 minor version
 * u2 major version [must not exceed MAX_SUPPORTED_VERSION]
 * constant pool
 * u2 target class index [UTF8 constant]
 * u4 patch priority high
 * u4 patch priority low
 * the patch priority is a signed long value found as ((high << 32) | uint(low)) + Long.MIN_VALUE
 * u2 method entry count
 * followed are method entries of the following format
 * u2 method name index
 * u2 method descriptor index
 * u2 patch variant count
 * following is the array of patch variants of the method
 *
 * Patch variant - a pile of attributes bound to a set of checksums
 * u2 checksum count
 * u4[checksum count] checksums
 * u2 relocation count
 * u4[relocation count] relocation locations within the attributes blob
 * u4 attributes blob length
 * byte[attributes blob length] attributes blob
 *
 * 1) If checksum count is zero, the variant is applicable unconditionally.
 * 2) If checksum count >= 1, one of the checksums must be equal to the method checksum.
 */
public final class ClassPatch {
	private static final int PATCH_FILE_MAGIC = 0xBEEFBABE;
	private static final int MAX_SUPPORTED_VERSION = 1;

	private final int minorVersion;
	private final int majorVersion;
	private final ConstantPool constantPool;
	private final MethodPatchInfo[] methodPatches;
	private final String targetClass;
	private final long patchPriority;
	
	private ClassPatch(final int minorVersion, final int majorVersion, final ConstantPool constantPool, final String targetClass, final long patchPriority, final MethodPatchInfo[] methodPatches) {
		this.minorVersion = minorVersion;
		this.majorVersion = majorVersion;
		this.constantPool = constantPool;
		this.targetClass = targetClass;
		this.patchPriority = patchPriority;
		this.methodPatches = methodPatches;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	public String getTargetClass() {
		return targetClass;
	}
	
	public long getPatchPriority() {
		return patchPriority;
	}
	
	public MethodPatchInfo[] getMethodPatches() {
		return methodPatches;
	}
	
	/**
	 * Reads the whole sequence as one patch; any bytes left after the last method entry fail the
	 * parse through verifyEof.
	 */
	public static ClassPatch parse(final ByteSequence data) throws FormatException {
		final ByteStream stream = data.openStream();

		final Mark classStart = stream.mark();
		final int magic = stream.readInt("patch file magic");
		if (magic != PATCH_FILE_MAGIC) {
			throw new FormatException(classStart, "Invalid patch file magic " + Integer.toHexString(magic));
		}

		final int minorVersion = stream.readUShort("minor version");
		final int majorVersion = stream.readUShort("major version");

		// Only the major version is checked; any minor version is accepted and kept as read.
		if (majorVersion > MAX_SUPPORTED_VERSION) {
			throw new FormatException(classStart, "Unsupported major version " + majorVersion + ", only " + MAX_SUPPORTED_VERSION + " is supported");
		}

		final ConstantPool constantPool = ConstantPool.parse(stream);

		// The mark is taken before the index is read, so a bad index is reported at the index
		// position rather than at the class start.
		final Mark targetClassLocation = stream.mark();
		final String targetClass;
		try {
			final int targetClassIndex = stream.readUShort("target class index");
			targetClass = constantPool.get(Constants.UTF8, targetClassIndex);
		}
		catch (PoolAccessException e) {
			throw new FormatException(targetClassLocation, "Invalid target class", e);
		}
		
		// Both halves are widened to long after a signed int read, so the low half must be masked
		// before the OR or its sign bits would overwrite the high half.
		final long patchPriorityHigh = stream.readInt("patch priority high");
		final long patchPriorityLow = stream.readInt("patch priority low");
		// Adding Long.MIN_VALUE flips the top bit, so stored values order the same as signed
		// priorities: high=0x80000000, low=0 gives 0, and all-zero halves give Long.MIN_VALUE.
		final long patchPriority = ((patchPriorityHigh << 32) | (patchPriorityLow & 0xffffffffL)) + Long.MIN_VALUE;

		// A zero count yields an empty array, and the patch then changes no methods.
		final int methodsCount = stream.readUShort("methods count");
		final MethodPatchInfo[] methodPatches = new MethodPatchInfo[methodsCount];
		for (int i = 0; i < methodsCount; i ++) {
			methodPatches[i] = MethodPatchInfo.parse(constantPool, stream, i);
		}
		
		stream.verifyEof();

		return new ClassPatch(minorVersion, majorVersion, constantPool, targetClass, patchPriority, methodPatches);
	}	
}
