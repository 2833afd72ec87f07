/*
 * Connects the ActionTrampoline superclass, whose methods receive the action as a plain Object, to
 * Action. Each Impl method casts that object to Action and calls the matching method. A non-Action
 * object therefore throws ClassCastException, and a null action throws NullPointerException at the
 * call. The no-argument constructor passes Action.NOP, which is null, to the superclass. The
 * replace overloads pass the local index and value through and return whatever the action gives
 * back. Exceptions thrown by an action, such as the RecompilerError from Action's default return
 * methods, pass out unchanged.
 */
package valvirel.core.recompiler;

import valvirel.core.trampolines.ActionTrampoline;

public final class ActionTrampolineImpl
extends ActionTrampoline
{
    public ActionTrampolineImpl()
    {
        super(Action.NOP);
    }

    @Override
    protected boolean isReturnImpl(Object action)
    {
        // The superclass presumably checks this answer before asking for a typed return value.
        return ((Action) action).isReturn();
    }

    @Override
    protected boolean replaceImpl(Object action, int localVariable, boolean value)
    {
        // Each replace overload keeps the primitive type on both sides, so no boxing happens for
        // primitive locals.
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected byte replaceImpl(Object action, int localVariable, byte value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected short replaceImpl(Object action, int localVariable, short value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected char replaceImpl(Object action, int localVariable, char value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected int replaceImpl(Object action, int localVariable, int value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected float replaceImpl(Object action, int localVariable, float value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected long replaceImpl(Object action, int localVariable, long value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected double replaceImpl(Object action, int localVariable, double value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected Object replaceImpl(Object action, int localVariable, Object value)
    {
        return ((Action) action).replace(localVariable, value);
    }

    @Override
    protected boolean returnBooleanImpl(Object action)
    {
        // Reaches Action.returnBoolean, which throws unless a subclass overrides it.
        return ((Action) action).returnBoolean();
    }

    @Override
    protected byte returnByteImpl(Object action)
    {
        return ((Action) action).returnByte();
    }

    @Override
    protected short returnShortImpl(Object action)
    {
        return ((Action) action).returnShort();
    }

    @Override
    protected char returnCharImpl(Object action)
    {
        return ((Action) action).returnChar();
    }

    @Override
    protected int returnIntImpl(Object action)
    {
        return ((Action) action).returnInt();
    }

    @Override
    protected float returnFloatImpl(Object action)
    {
        return ((Action) action).returnFloat();
    }

    @Override
    protected long returnLongImpl(Object action)
    {
        return ((Action) action).returnLong();
    }

    @Override
    protected double returnDoubleImpl(Object action)
    {
        return ((Action) action).returnDouble();
    }

    @Override
    protected Object returnObjectImpl(Object action)
    {
        return ((Action) action).returnObject();
    }
}
