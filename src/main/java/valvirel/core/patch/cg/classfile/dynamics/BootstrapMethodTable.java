/*
 * Reads a class file's bootstrap methods table in three ordered steps: parse every entry, require
 * that the stream holds nothing more, then check cross-references between entries. The check is a
 * depth-first walk with an explicit stack rather than recursion. Each entry's nextArgToValidate
 * works as a cursor over its arguments. An argument that is a dynamic constant pushes the
 * bootstrap method it names, so that method's arguments are checked before the referring entry
 * finishes. Reaching an entry that was visited but not finished means the entries form a cycle,
 * and validation fails.
 */
package valvirel.core.patch.cg.classfile.dynamics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.DynamicInfo;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class BootstrapMethodTable {
    /**
     * Shared table with no entries, backed by an immutable empty list.
     */
    public static final BootstrapMethodTable EMPTY = new BootstrapMethodTable(Collections.<BootstrapMethod>emptyList());

    private final List<BootstrapMethod> bootstrapMethods;

    private BootstrapMethodTable(List<BootstrapMethod> bootstrapMethods) {
        this.bootstrapMethods = bootstrapMethods;
    }

    /**
     * The validator also calls this with bootstrap indices taken from dynamic constants, so an
     * out-of-range index there fails here with IllegalArgumentException.
     */
    public BootstrapMethod getBootstrapMethod(int index) {
        if (index < 0 || index >= bootstrapMethods.size()) {
            throw new IllegalArgumentException("Bootstrap method index " + index + " is out of range [0, " + bootstrapMethods.size() + ")");
        }
        return bootstrapMethods.get(index);
    }

    public int size() {
        return bootstrapMethods.size();
    }

    public static BootstrapMethodTable read(ByteStream stream, ConstantPool constantPool) throws FormatException {
        BootstrapMethodTable result = parse(stream, constantPool);
        // Trailing bytes after the last entry are rejected before any cross-reference checking
        // runs.
        stream.verifyEof();
        // Validation writes cursor state into the BootstrapMethod objects themselves, so on
        // success every entry in the returned table is marked valid.
        validateReferences(result, constantPool);
        return result;
    }

    private static BootstrapMethodTable parse(ByteStream stream, ConstantPool constantPool) throws FormatException {
        Mark tableStart = stream.mark();
        try {
            int bootstrapMethodsCount = stream.readUShort("bootstrap method count");
            // The count is an unsigned two-byte value, so it lies between 0 and 65535; a count of
            // 0 yields an empty table.
            List<BootstrapMethod> bootstrapMethods = new ArrayList<>(bootstrapMethodsCount);
            for (int index = 0; index < bootstrapMethodsCount; index++) {
                bootstrapMethods.add(BootstrapMethod.read(stream, constantPool, index));
            }
            return new BootstrapMethodTable(bootstrapMethods);
        }
        catch (FormatException e) {
            throw new FormatException(tableStart, "Malformed bootstrap methods table", e);
        }
    }

    private static void validateReferences(BootstrapMethodTable table, ConstantPool constantPool) {
        new Validator(table, constantPool).validate();
    }

    private static class Validator {
        private final BootstrapMethodTable table;
        private final ConstantPool pool;
        /**
         * Entries currently in progress; the top one is the entry whose next argument gets
         * checked.
         */
        private final Stack<BootstrapMethod> activeMethods = new Stack<>();

        Validator(BootstrapMethodTable table, ConstantPool pool) {
            this.table = table;
            this.pool = pool;
        }

        void validate() {
            // Visits each index in order; entries already completed as dependencies of earlier
            // ones return at once.
            for (int i = 0; i < table.size(); i++) {
                try {
                    validate(i);
                }
                catch (Exception e) {
                    // Covers cycle errors, bad argument kinds, out-of-range bootstrap indices and
                    // pool failures alike, adding the top-level index being validated.
                    throw new IllegalStateException("Invalid bootstrap table entry at index " + i, e);
                }
            }
        }

        private void validate(int index) {
            BootstrapMethod method = table.getBootstrapMethod(index);
            // Already finished, possibly while validating an earlier entry that depended on it.
            if (method.isValid()) {
                return;
            }
            activeMethods.push(method);
            try {
                resolveTransitiveDeps();
            }
            catch (PoolAccessException e) {
                // A pool lookup failure for an argument index is reported as an invalid table.
                throw new IllegalStateException("Invalid bootstrap method table definition");
            }
        }

        /**
         * Runs until the entry pushed by validate(int) and everything pushed on its behalf has
         * been popped.
         */
        private void resolveTransitiveDeps() throws PoolAccessException {
            while (!activeMethods.isEmpty()) {
                processTopMethod();
            }
        }

        private void processTopMethod() throws PoolAccessException {
            BootstrapMethod nextMethod = activeMethods.peek();
            // Advances the cursor before checking it: for arguments [a, b] it goes -1 to 0 (check
            // a), 1 (check b), then 2 (valid, popped); with no arguments it goes -1 to 0 and pops
            // immediately.
            nextMethod.nextArgToValidate += 1;
            if (nextMethod.isValid()) {
                activeMethods.pop();
            }
            else {
                enqueueNextDependency(nextMethod);
            }
        }

        private void enqueueNextDependency(BootstrapMethod nextMethod) throws PoolAccessException {
            int bootstrapArgPoolIndex = nextMethod.getBootstrapArgumentIndices()[nextMethod.nextArgToValidate];
            Constant<?> nextArg = pool.get(bootstrapArgPoolIndex);
            // An invokedynamic constant may not serve as a bootstrap argument.
            if (nextArg.getKind() == Constants.INVOKE_DYNAMIC_INFO) {
                throw new IllegalStateException("Invalid reference to invokedynamic info at the constant pool index " + bootstrapArgPoolIndex);
            }
            // Any other kind has no dependency on another bootstrap method, so the cursor simply
            // moves on next time.
            if (nextArg.getKind() != Constants.DYNAMIC_INFO) {
                return;
            }
            DynamicInfo targetInfo = (DynamicInfo) nextArg.getValue();
            BootstrapMethod targetMethod = table.getBootstrapMethod(targetInfo.getBootstrapMethodIndex());
            // An unvisited target is pushed and processed fully before the current entry resumes.
            // A finished target needs nothing. A target that is visited but unfinished is still on
            // the stack: for example, entry 0 referring to entry 1 and entry 1 referring back to
            // entry 0 fails when entry 1 reaches its argument.
            if (!targetMethod.isVisited()) {
                activeMethods.push(targetMethod);
            }
            else if (!targetMethod.isValid()) {
                throw new IllegalStateException("A cyclic reference between bootstrap methods is detected involving an entry at index " + targetInfo.getBootstrapMethodIndex());
            }
        }
    }

}
