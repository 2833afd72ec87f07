/*
 * Extends a parsed pool with new constants while leaving the original entries as they are.
 * Existing constants are mapped to their indices, so requesting one of them returns its old index,
 * and new constants are appended after the last slot. copyTo writes the new count, then the
 * original entry bytes verbatim, then each added constant in insertion order.
 */
package valvirel.core.patch.cg.constpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;

public final class ConstantPoolBuilder implements Bytes {
    private final static int MAX_UNSIGNED_SHORT_VALUE = 0xFFFF;

    private final ConstantPool originalPool;
    private final Map<Constant<?>, Integer> constantIndices = new HashMap<>();
    private final List<Constant<?>> addedConstants = new ArrayList<>();

    private int slotCount;
    private int totalBytes;


    ConstantPoolBuilder(ConstantPool originalPool) {
        this.originalPool = originalPool;
        // Two bytes for the count field plus the original entries.
        this.totalBytes = 2 + originalPool.getValuesSection().getByteCount();

        final var usedSlots = originalPool.getUsedSlotsCount();
        this.slotCount = usedSlots;

        for (var i = 1; i < usedSlots; i++) {
            final var constant = originalPool.internalGet(i);
            if (constant != null) {
                this.constantIndices.put(constant, i);
            }
        }
    }

    public int addIfNotExistsAndGetIndex(Constant<?> constant) throws PoolAccessException {
        final var existingIndex = constantIndices.get(constant);
        if (existingIndex != null) {
            return existingIndex;
        }

        // Dependencies are added first, so they receive lower indices and are written before this
        // constant.
        constant.putDependenciesIntoBuilder(this);

        final var size = constant.getRequiredSlotCount();
        // The count field is an unsigned short; for example, a long needing 2 slots when the count
        // is 65534 would reach 65536 and is refused.
        if (slotCount + size > MAX_UNSIGNED_SHORT_VALUE) {
            throw new PoolAccessException("Can't allocate additional " + size + " slots in the pool of size " + slotCount);
        }

        final var result = slotCount;

        constantIndices.put(constant, result);
        addedConstants.add(constant);
        // slotCount is both the next free index and the count written by copyTo.
        slotCount += size;
        totalBytes += constant.getRepresentationByteCount();

        return result;
    }

    @Override
    public int getByteCount() {
        return totalBytes;
    }

    @Override
    public void copyTo(byte[] destination, int offset) {
        final var writer = new ByteArrayWriter(destination, offset, getByteCount());

        writer.writeShort(slotCount);
        writer.writeBytes(originalPool.getValuesSection());

        for (final var addedConstant: addedConstants) {
            addedConstant.writeTo(writer, this);
        }

        writer.verifyFilled();
    }

    int getIndexInternal(Constant<?> constant) {
        return constantIndices.get(constant);
    }

    public static ConstantPoolBuilder createFor(ConstantPool pool) {
        return new ConstantPoolBuilder(pool);
    }
}
