/*
 * Models a method's operand stack and local variables as abstract types for bytecode analysis.
 * Values are pushed, popped, loaded and stored with long and double taking two slots, the second
 * holding TOP. pushDescriptor, storeDescriptor and pushConstant turn descriptors and constants
 * into these types. Both arrays are sized from the maximum stack and locals given at construction
 * and never grow, so every index must stay within those bounds. copy returns a separate snapshot
 * of both.
 */
package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class FrameInfo implements Opcodes {
    /**
     * Indexed by the NEWARRAY operand codes T_BOOLEAN through T_LONG (4 to 11), each mapped to its
     * array descriptor; the lower slots stay null.
     */
    static final String[] NEWARRAY_TYPES = new String[12];

    static {
        NEWARRAY_TYPES[T_BOOLEAN] = "[Z";
        NEWARRAY_TYPES[T_CHAR] = "[C";
        NEWARRAY_TYPES[T_FLOAT] = "[F";
        NEWARRAY_TYPES[T_DOUBLE] = "[D";
        NEWARRAY_TYPES[T_BYTE] = "[B";
        NEWARRAY_TYPES[T_SHORT] = "[S";
        NEWARRAY_TYPES[T_INT] = "[I";
        NEWARRAY_TYPES[T_LONG] = "[J";
    }

    // Abstract stack elements are represented by:
    // - Opcodes constants (INTEGER, FLOAT, LONG, DOUBLE) for primitive types
    // - TOP for the second word of longs and doubles
    // - String internal names or array descriptors for reference types
    int stackCount;
    Object[] stack;
    // Abstract local variable elements are represented as in the stack
    int localsCount;
    Object[] locals;

    private FrameInfo() {}

    FrameInfo(final int maxStack, final int maxLocals) {
        reset(maxStack, maxLocals);
    }

    private void reset(final int maxStack, final int maxLocals) {
        this.stackCount = 0;
        if (this.stack != null && this.stack.length >= maxStack) {
            Arrays.fill(this.stack, this.stack.length);
        }
        else {
            this.stack = new Object[maxStack];
        }
        this.localsCount = 0;
        if (this.locals != null && this.locals.length >= maxLocals) {
            Arrays.fill(this.locals, this.locals.length);
        }
        else {
            this.locals = new Object[maxLocals];
        }
    }

    public int getStackCount() {
        return stackCount;
    }

    Object peek(final int offset) {
        // peek(0) is the top slot. With a long on top, peek(0) returns TOP and peek(1) returns
        // LONG.
        return stack[stackCount - (offset + 1)];
    }

    void push(final Object operand) {
        // With stackCount 3, pushing LONG writes LONG at slot 3 and TOP at slot 4, leaving
        // stackCount at 5.
        final int words = operand == LONG || operand == DOUBLE ? 2 : 1;
        final int newCount = stackCount + words;
        stackCount = (char) newCount;
        stack[newCount - words] = operand;
        if (words == 2) {
            stack[newCount - 1] = TOP;
        }
    }

    Object pop(final int elements) {
        // Lowers stackCount by the given number of slots and returns the slot at the new top,
        // which is the lowest one removed. A count of zero or less returns null and leaves the
        // stack unchanged.
        return elements > 0 ? stack[stackCount -= elements] : null;
    }

    void load(final int var) {
        push(locals[var]);
    }

    void store(final int var) {
        Object operand = pop(1);
        // A long or double sits on the stack as its type with TOP above it, so a second pop
        // fetches the type itself.
        if (operand == TOP) {
            operand = pop(1);
        }
        store(var, operand);
    }

    int store(final int var, final Object operand) {
        final int words = operand == LONG || operand == DOUBLE ? 2 : 1;
        // For example, store(2, LONG) sets locals 2 and 3 to LONG and TOP, raises localsCount to 4
        // if it was lower, and returns 2.
        final int localsCount = var + words;
        if (localsCount > this.localsCount) {
            this.localsCount = (char) localsCount;
        }
        if (words == 2) {
            this.locals[localsCount - 1] = TOP;
        }
        this.locals[localsCount - words] = operand;
        return words;
    }

    void pushDescriptor(final String desc, final int c) {
        storeDescriptor(-1, desc, c);
    }

    /**
     * Walks the type letters from index c, skipping '(' and stopping at ')', at 'V' or at the end
     * of desc. With a negative var each type is pushed; otherwise each is stored at consecutive
     * slots and the next free slot is returned. For example, "(IJLjava/lang/String;)V" from c 0
     * with var 1 stores INTEGER at 1, LONG at 2 and the String at 4, then returns 5.
     */
    int storeDescriptor(int var, final String desc, int c) {
        do {
            final Object o;
            final char letter = desc.charAt(c);
            switch (letter) {
                case ')':
                case 'V':
                    return var;
                case 'Z':
                case 'C':
                case 'B':
                case 'S':
                case 'I':
                    o = Opcodes.INTEGER;
                    break;
                case 'F':
                    o = Opcodes.FLOAT;
                    break;
                case 'J':
                    o = Opcodes.LONG;
                    break;
                case 'D':
                    o = Opcodes.DOUBLE;
                    break;
                case 'L':
                    final int c0 = ++c;
                    // Keeps the internal name without 'L' and ';', and leaves c on the ';' for the
                    // increment below.
                    o = desc.substring(c0, (c = desc.indexOf(';', c)));
                    break;
                case '[':
                    int stopIndex = c;
                    // Skips every dimension and keeps the array descriptor whole, such as "[[I" or
                    // "[Ljava/lang/String;". c is then set so that the increment lands just past
                    // the descriptor.
                    while (desc.charAt(++stopIndex) == '[') {
                    }
                    if (desc.charAt(stopIndex) != 'L') {
                        stopIndex++;
                    }
                    else {
                        stopIndex = desc.indexOf(';', stopIndex) + 1;
                    }
                    o = desc.substring(c, stopIndex);
                    c = stopIndex - 1;
                    break;
                case '(':
                    c++;
                    continue;
                default:
                    throw RecompilerError.invalidState("letter:" + letter);
            }
            ++c;
            if (var < 0) {
                push(o);
            }
            else {
                var += store(var, o);
            }
        } while (c < desc.length());
        return var;
    }

    void pushConstant(final Object cst) {
        // Any constant class not listed below, such as Boolean or Character, raises an invalid
        // state.
        final Class<?> type = cst.getClass();
        if (type == String.class) {
            push("java/lang/String");
        }
        else if (type == Integer.class) {
            push(Opcodes.INTEGER);
        }
        else if (type == Type.class) {
            final int sort = ((Type) cst).getSort();
            switch (sort) {
                // ASM sorts 9 and 10 are ARRAY and OBJECT, both of which load as a Class; sort 11
                // is METHOD, which loads as a method type.
                case 9:
                case 10:
                    push("java/lang/Class");
                    break;
                case 11:
                    push("java/lang/invoke/MethodType");
                    break;
                default:
                    throw RecompilerError.invalidState("sort:" + sort);
            }
        }
        else if (type == Handle.class) {
            push("java/lang/invoke/MethodHandle");
        }
        else if (type == Float.class) {
            push(Opcodes.FLOAT);
        }
        else if (type == Long.class) {
            push(Opcodes.LONG);
        }
        else if (type == Double.class) {
            push(Opcodes.DOUBLE);
        }
        else {throw RecompilerError.invalidState("type:" + type);}
    }

    FrameInfo copy() {
        return copyTo(null);
    }

    /**
     * Given null, a new frame gets full-length copies of both arrays. A reused frame with enough
     * room gets only the live slots copied, and its slots beyond the counts keep their old values.
     */
    private FrameInfo copyTo(FrameInfo to) {
        if (to == null) {
            to = new FrameInfo();
        }
        to.localsCount = localsCount;
        if (to.locals != null && to.locals.length >= localsCount) {
            System.arraycopy(this.locals, 0, to.locals, 0, localsCount);
        }
        else {
            to.locals = Arrays.copyOf(this.locals, this.locals.length);
        }
        to.stackCount = stackCount;
        if (to.stack != null && to.stack.length >= stackCount) {
            System.arraycopy(this.stack, 0, to.stack, 0, stackCount);
        }
        else {
            to.stack = Arrays.copyOf(this.stack, this.stack.length);
        }
        return to;
    }

    public static final class NewLabel extends Label {

        public final String type;

        NewLabel(final String type) {
            this.type = type;
        }
    }
}
