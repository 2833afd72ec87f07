/*
 * Describes one patch: the checksums and occurrence numbers it applies to, its type and the class
 * it targets, and ways to match it by type, occurrence, class and member name, or descriptor. It
 * compiles against the bytecode of the class being patched. Callbacks report each outcome:
 * applied, skipped because of occurrences, suppressed by another patch at the same location,
 * checksum unavailable or mismatched, or an abstract or native method.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatchType;

import java.util.List;

public interface Patch {

    public List<String> getChecksums();

    public int[] getOccurrences();

    /**
     * @param originalBytecode
     *            Bytecode of the class being patched.
     */
    public CompileResult compile(
            ClassLoader recompiledClassClassLoader,
            byte[] originalBytecode);

    public ArmrPatchType getType();

    public boolean matches(ArmrPatchType type);

    public boolean matches(ArmrPatchType type, int occurrence);

    public boolean matches(
            ArmrPatchType type,
            String className,
            String memberName);

    public boolean matches(
            ArmrPatchType type,
            String className,
            String memberName,
            String descriptor);

    public String getClassNameOfLocation();

    public boolean containsOccurrence(int occurrence);

    public boolean containsOccurrencesLessThanOrEqualTo(int occurrence);

    public void onApplied();

    public void onLinkSkippedDueToOccurences(int occurrence);

    public void onSuppressedByOtherPatchAtTheSameLocation();

    public void onClassChecksumUnavailable();

    public void onChecksumMismatch(
            String expectedChecksum,
            String actualChecksum);

    public void onAbstractOrNativeMethod();
}
