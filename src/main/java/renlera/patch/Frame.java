package renlera.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;

/**
 * The local variables, operand stack and outcome of the patched code at the patch location.
 * Variables are numbered from 0 and operands from the top of the stack, operand 0 being the top.
 * A number out of range reads as 0 or null and is ignored on store.
 */
public interface Frame {
    /**
     * A negative number is out of range too, so it reads as 0 instead of throwing.
     */
    float loadFloatVariable(int variable);
    int loadIntVariable(int variable);
    double loadDoubleVariable(int variable);
    long loadLongVariable(int variable);
    Reference loadReferenceVariable(int variable);
    void storeFloatVariable(int variable, float value);
    void storeIntVariable(int variable, int value);
    void storeDoubleVariable(int variable, double value);
    void storeLongVariable(int variable, long value);
    void storeReferenceVariable(int variable, Reference value);
    /**
     * Operand 0 is the top: after pushing 1 and then 2, loadIntOperand(0) gives 2 and
     * loadIntOperand(1) gives 1.
     */
    float loadFloatOperand(int operand);
    int loadIntOperand(int operand);
    double loadDoubleOperand(int operand);
    long loadLongOperand(int operand);
    /**
     * Out of range gives null here, not an exception.
     */
    Reference loadReferenceOperand(int operand);
    void storeFloatOperand(int operand, float value);
    void storeIntOperand(int operand, int value);
    void storeDoubleOperand(int operand, double value);
    void storeLongOperand(int operand, long value);
    void storeReferenceOperand(int operand, Reference value);
    boolean isReturned();
    void returnVoid();
    void returnInt(int value);
    void returnFloat(float value);
    void returnLong(long value);
    void returnDouble(double value);
    void returnReference(Reference value);
    void raiseException(ArmrException exp);
}
