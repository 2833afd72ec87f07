/*
 * Default action that rewritten code reaches through ActionTrampolineImpl. Each replace overload
 * hands back its value unchanged and ignores the local variable index, isReturn answers false, and
 * every return method throws. A subclass that answers true from isReturn must therefore also
 * override the return method for the type it needs, and a subclass that changes locals overrides
 * the matching replace overload. NOP is the null reference rather than an instance.
 */
package valvirel.core.recompiler;

public class Action
{
    public static final Action NOP = null;

    public boolean isReturn()
    {
        return false;
    }

    /**
     * localVariable is the index of the local being replaced; the base keeps the value as it is.
     */
    public boolean replace(int localVariable, boolean value)
    {
        return value;
    }

    public byte replace(int localVariable, byte value)
    {
        return value;
    }

    public short replace(int localVariable, short value)
    {
        return value;
    }

    public char replace(int localVariable, char value)
    {
        return value;
    }

    public int replace(int localVariable, int value)
    {
        return value;
    }

    public float replace(int localVariable, float value)
    {
        return value;
    }

    public long replace(int localVariable, long value)
    {
        return value;
    }

    public double replace(int localVariable, double value)
    {
        return value;
    }

    public Object replace(int localVariable, Object value)
    {
        return value;
    }

    /**
     * Throws because the base never asks to return; only a subclass whose isReturn answers true
     * should be asked.
     */
    public boolean returnBoolean()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public byte returnByte()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public short returnShort()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public char returnChar()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public int returnInt()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public float returnFloat()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public long returnLong()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public double returnDouble()
    {
        throw RecompilerError.unsupportedOperation();
    }

    public Object returnObject()
    {
        throw RecompilerError.unsupportedOperation();
    }
}
