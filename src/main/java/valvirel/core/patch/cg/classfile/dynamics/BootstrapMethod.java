/*
 * Represents one bootstrap method entry read from a class file: a method handle resolved through
 * the constant pool at once, plus the raw pool indices of its static arguments, which stay
 * unresolved. read turns any pool or format failure into a FormatException anchored at the entry's
 * start and tagged with its table index. The nextArgToValidate counter is state shared with the
 * table's validator: -1 means not yet visited, 0 to length-1 means arguments are still being
 * checked, and length or more means every argument has been checked.
 */
package valvirel.core.patch.cg.classfile.dynamics;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.MethodHandle;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class BootstrapMethod {
    private final MethodHandle methodHandle;
    private final int[] bootstrapArgumentIndices;
    /**
     * Starts at -1 so that an entry with zero arguments is still unvisited until the validator
     * first increments it to 0, which makes it valid at once.
     */
    int nextArgToValidate = -1;

    BootstrapMethod(MethodHandle methodHandle, int[] bootstrapArgumentIndices) {
        this.methodHandle = methodHandle;
        this.bootstrapArgumentIndices = bootstrapArgumentIndices;
    }

    public MethodHandle getMethodHandle() {
        return methodHandle;
    }

    public int[] getBootstrapArgumentIndices() {
        return bootstrapArgumentIndices;
    }

    /**
     * For a three-argument entry this turns true only once the counter reaches 3, after arguments
     * 0, 1 and 2 were each checked.
     */
    boolean isValid() {
        return nextArgToValidate >= bootstrapArgumentIndices.length;
    }

    /**
     * True from the validator's first increment until the last argument is checked; an entry in
     * this state is on the validator's stack.
     */
    boolean isBeingProcessed() {
        return isVisited() && !isValid();
    }

    boolean isVisited() {
        return nextArgToValidate >= 0;
    }

    /**
     * The stream must be positioned at the entry's handle index; index is used only in error
     * messages.
     */
    public static BootstrapMethod read(ByteStream stream, ConstantPool constantPool, int index) throws FormatException {
        Mark methodStart = stream.mark();
        try {
            // The two-byte handle index is looked up with the METHOD_HANDLE kind, so a lookup
            // failure surfaces as a PoolAccessException caught below.
            MethodHandle name = constantPool.get(Constants.METHOD_HANDLE, stream.readUShort("bootstrap method index"));
            int bootstrapArgumentCount = stream.readUShort("bootstrap argument count");
            int[] bootstrapArguments = new int[bootstrapArgumentCount];
            for (int bootArgIndex = 0; bootArgIndex < bootstrapArgumentCount; bootArgIndex++) {
                // Argument indices are stored as read; whether they point at allowed constants is
                // checked later by the table's validator.
                bootstrapArguments[bootArgIndex] = stream.readUShort("bootstrap argument index");
            }
            return new BootstrapMethod(name, bootstrapArguments);
        }
        catch (PoolAccessException e) {
            // Both handlers wrap with the same message and the entry's start mark, so callers see
            // one exception type whichever step failed.
            throw new FormatException(methodStart, "Malformed bootstrap method index=" + index, e);
        }
        catch (FormatException e) {
            throw new FormatException(methodStart, "Malformed bootstrap method index=" + index, e);
        }
    }
}
