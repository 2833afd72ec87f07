/*
 * Renders a stack map frame's locals and operand stack as one line of text for logging, formatting
 * each slot through the private toString.
 */
package valvirel.core.recompiler.logging;

import valvirel.core.recompiler.FrameInfo;
import valvirel.core.recompiler.RecompilerError;

class FrameInfoDebug {

    FrameInfoDebug() {
    }

    /**
     * Prints the sizes even when an array is null, which yields empty brackets; a non-null array
     * must hold at least the stated number of entries. For example, size 2 with locals {1,
     * "java/lang/String"} and an empty stack gives "{locals(2)=[I, java/lang/String],
     * stack(0)=[]}".
     */
    public String toString(int localsSize, Object[] locals, int stackSize, Object[] stack) {

        final StringBuilder builder = new StringBuilder("{");

        builder.append("locals(").append(localsSize).append(")=[");
        if (locals != null) {
            for (int i = 0; i < localsSize; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(toString(locals[i]));
            }
        }

        builder.append("], stack(").append(stackSize).append(")=[");
        if (stack != null) {
            for (int i = 0; i < stackSize; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(toString(stack[i]));
            }
        }

        builder.append("]}");
        
        return builder.toString();
    }

    /**
     * Strings print as they are, and NewLabel entries print as "new " plus their type. An Integer
     * outside 0 to 7, or any other type, falls through to the invalid-state error.
     */
    private static String toString(Object value) {

        if (value == null) {
            return "<uninitialized>";
        }

        if (value instanceof String) {
            return (String)value;
        }
        if (value instanceof Integer) {
            int intValue = (Integer)value;
            // verification type tags of a stack map frame
            switch (intValue) {
                case 0 : return "TOP";
                case 1 : return "I";
                case 2 : return "F";
                case 3 : return "D";
                case 4 : return "J";
                case 5 : return "ACONST_NULL";
                case 6 : return "UNINITIALIZED_THIS";
                case 7 : return "RETURN_ADDRESS";
                default: break;
            }
        }
        else if (value instanceof FrameInfo.NewLabel) {
            return "new " + ((FrameInfo.NewLabel)value).type;
        }

        throw RecompilerError.invalidState("value:" + value);
    }
}
