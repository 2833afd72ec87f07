/*
 * Static entry points that forward action queries to one registered subclass instance. The first
 * subclass constructed installs itself as impl, together with the object treated as the no-op
 * action. Each static method then dispatches to its matching protected abstract method, with
 * replace and return variants for every primitive type and Object so values pass without boxing. A
 * subclass must be constructed before any call, because the methods use impl without checking it.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

public abstract class ActionTrampoline extends BootstrapTrampoline {
    /**
     * The class name with dots turned into slashes, which is the JVM internal name form.
     */
    public static final String SLASH_NAME = ActionTrampoline.class.getName().replace('.', '/');

    @Stable private static ActionTrampoline impl;
    @Stable private static Object NOP;

    /**
     * Only the first instance registers; later instances leave impl and NOP as they were. The
     * superclass constructor checks the class-loading hierarchy before this body runs.
     */
    protected ActionTrampoline(Object nopRef) {
        if (impl == null) {
            impl = this;
            NOP = nopRef;
        }
    }

    public static boolean isReturn(Object action) {
        // The no-op action is answered here as not a return, without calling the implementation;
        // any other value goes to isReturnImpl.
        if (action != NOP) {
            return impl.isReturnImpl(action);
        }
        return false;
    }

    /**
     * Implementations never receive the NOP object here, because isReturn filters it out first.
     */
    protected abstract boolean isReturnImpl(Object action);

    // REPLACE

    public static boolean replace(Object action, int localVariable, boolean value) {
        // A null action means there is nothing to replace, so the given value comes back
        // unchanged. Every replace overload follows the same rule.
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    /**
     * Implementations receive only non-null actions through replace.
     */
    protected abstract boolean replaceImpl(Object action, int localVariable, boolean value);

    public static byte replace(Object action, int localVariable, byte value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract byte replaceImpl(Object action, int localVariable, byte value);

    public static short replace(Object action, int localVariable, short value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract short replaceImpl(Object action, int localVariable, short value);

    public static char replace(Object action, int localVariable, char value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract char replaceImpl(Object action, int localVariable, char value);

    public static int replace(Object action, int localVariable, int value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract int replaceImpl(Object action, int localVariable, int value);

    public static float replace(Object action, int localVariable, float value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract float replaceImpl(Object action, int localVariable, float value);

    public static long replace(Object action, int localVariable, long value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract long replaceImpl(Object action, int localVariable, long value);

    public static double replace(Object action, int localVariable, double value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract double replaceImpl(Object action, int localVariable, double value);

    public static Object replace(Object action, int localVariable, Object value) {
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }

    protected abstract Object replaceImpl(Object action, int localVariable, Object value);

    // RETURN

    public static boolean returnBoolean(Object action) {
        // Unlike replace, the return methods pass null or the no-op action straight to the
        // implementation, and the caller gets whatever it produces.
        return impl.returnBooleanImpl(action);
    }

    protected abstract boolean returnBooleanImpl(Object action);

    public static byte returnByte(Object action) {
        return impl.returnByteImpl(action);
    }

    protected abstract byte returnByteImpl(Object action);

    public static short returnShort(Object action) {
        return impl.returnShortImpl(action);
    }

    protected abstract short returnShortImpl(Object action);

    public static char returnChar(Object action) {
        return impl.returnCharImpl(action);
    }

    protected abstract char returnCharImpl(Object action);

    public static int returnInt(Object action) {
        return impl.returnIntImpl(action);
    }

    protected abstract int returnIntImpl(Object action);

    public static float returnFloat(Object action) {
        return impl.returnFloatImpl(action);
    }

    protected abstract float returnFloatImpl(Object action);

    public static long returnLong(Object action) {
        return impl.returnLongImpl(action);
    }

    protected abstract long returnLongImpl(Object action);

    public static double returnDouble(Object action) {
        return impl.returnDoubleImpl(action);
    }

    protected abstract double returnDoubleImpl(Object action);

    public static Object returnObject(Object action) {
        return impl.returnObjectImpl(action);
    }

    protected abstract Object returnObjectImpl(Object action);
}
