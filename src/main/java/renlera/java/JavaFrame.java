/*
 * Declares the Java-specific access a patch has to a running frame: typed loads and stores of
 * local variables, operand slots and method parameters, typed returns, reads and writes of the
 * this reference, and raising a throwable in the patched code. Each kind of slot is addressed by
 * an int index, and every load has a store of the same type beside it.
 */
package renlera.java;

import renlera.patch.Frame;

/**
 * A frame of Java code. Besides the values of Frame it reads and writes the other Java types, the
 * method parameters (parameter 0 is {@code this} in an instance method) and the {@code this}
 * reference, and raises Java throwables.
 */
public abstract class JavaFrame implements Frame {
    public abstract void returnBoolean(boolean value);
    public abstract void returnByte(byte value);
    public abstract void returnChar(char value);
    public abstract void returnShort(short value);
    /**
     * The variable accessors, like the operand accessors below, cover only boolean, byte, short,
     * char, Object and String. The parameter accessors further down also cover float, int, double
     * and long.
     */
    public abstract boolean loadBooleanVariable(int variable);
    public abstract byte loadByteVariable(int variable);
    public abstract short loadShortVariable(int variable);
    public abstract char loadCharVariable(int variable);
    public abstract Object loadObjectVariable(int variable);
    public abstract String loadStringVariable(int variable);
    public abstract void storeBooleanVariable(int variable, boolean value);
    public abstract void storeByteVariable(int variable, byte value);
    public abstract void storeShortVariable(int variable, short value);
    public abstract void storeCharVariable(int variable, char value);
    public abstract void storeObjectVariable(int variable, Object value);
    public abstract void storeStringVariable(int variable, String value);
    /**
     * Operands are addressed by an index in the same way as variables, with a typed load that
     * reads a slot and a typed store that replaces it.
     */
    public abstract boolean loadBooleanOperand(int operand);
    public abstract byte loadByteOperand(int operand);
    public abstract short loadShortOperand(int operand);
    public abstract char loadCharOperand(int operand);
    public abstract Object loadObjectOperand(int operand);
    public abstract String loadStringOperand(int operand);
    public abstract void storeBooleanOperand(int operand, boolean value);
    public abstract void storeByteOperand(int operand, byte value);
    public abstract void storeShortOperand(int operand, short value);
    public abstract void storeCharOperand(int operand, char value);
    public abstract void storeObjectOperand(int operand, Object value);
    public abstract void storeStringOperand(int operand, String value);
    public abstract void returnObject(Object value);
    public abstract void returnString(String value);
    public abstract void raiseException(Throwable cause);
    /**
     * this can be read from a variable or from an operand slot, but only the operand form has a
     * matching store.
     */
    public abstract Object loadThisVariable();
    public abstract Object loadThisOperand();
    public abstract void storeThisOperand(Object value);
    /**
     * Parameter indexes follow the class comment, so in an instance method the first declared
     * parameter is at index 1, because 0 is this.
     */
    public abstract boolean loadBooleanParam(int param);
    public abstract byte loadByteParam(int param);
    public abstract short loadShortParam(int param);
    public abstract char loadCharParam(int param);
    public abstract float loadFloatParam(int param);
    public abstract int loadIntParam(int param);
    public abstract double loadDoubleParam(int param);
    public abstract long loadLongParam(int param);
    public abstract Object loadObjectParam(int param);
    public abstract String loadStringParam(int param);
    public abstract void storeBooleanParam(int param, boolean value);
    public abstract void storeByteParam(int param, byte value);
    public abstract void storeShortParam(int param, short value);
    public abstract void storeCharParam(int param, char value);
    public abstract void storeFloatParam(int param, float value);
    public abstract void storeIntParam(int param, int value);
    public abstract void storeDoubleParam(int param, double value);
    public abstract void storeLongParam(int param, long value);
    public abstract void storeObjectParam(int param, Object value);
    public abstract void storeStringParam(int param, String value);
}
