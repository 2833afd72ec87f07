/*
 * Base for hook lists tied to one target class. By default it refuses method, enter and exit
 * hooks, finds no hook for any member and iterates over none, so subclasses override only what
 * they support.
 */
package valvirel.core.recompiler;

import java.util.Iterator;

import valvirel.core.utils.CollectionsUtils;

abstract class HookInfo {

    public static final int UNKNOWN_ACCESS_FLAGS = -1;

    protected final String targetClass;

    /**
     * For example, "a.b.Foo" is stored as "a/b/Foo"; a null targetClass fails here.
     */
    protected HookInfo(final String targetClass) {

        // stored in slash form
        this.targetClass = targetClass.replace('.', '/');
    }

    public final String getTargetClass() {

        // A compound spans two infos and holds only the "<COMPOUND>" placeholder, so asking it for
        // a target class is an invalid state.
        if (getClass() == CompoundMethodHookInfo.class) {
            throw RecompilerError.invalidState();
        }

        return targetClass;
    }

    /**
     * Only method hook infos take method, enter and exit hooks; the other kinds refuse them.
     */
    public void addMethodHook(MemberInfo method, ReturnHook hook) {

        throw RecompilerError.unsupportedOperation("No method hooks in " + getClass().getSimpleName());
    }

    public void addEnterHook(MemberInfo method, ActionHook hook) {

        throw RecompilerError.unsupportedOperation("No enter hooks in " + getClass().getSimpleName());
    }

    public void addExitHook(MemberInfo method, ReturnHook hook) {

        throw RecompilerError.unsupportedOperation("No exit hooks in " + getClass().getSimpleName());
    }

    /**
     * Kinds that take no method hooks never have one for a member.
     */
    public ReturnHook onExecute(MemberInfo method, int hookType) {

        // Null means no hook. CompoundMethodHookInfo depends on this to pick the one side that
        // answers.
        return null;
    }

    public ActionHook onEnter(MemberInfo method, int hookType) {

        return null;
    }

    public ReturnHook onExit(MemberInfo method, int hookType) {

        return null;
    }

    public Iterator<MemberInfo> enterHooks() {

        return CollectionsUtils.emptyIterator();
    }

    public Iterator<MemberInfo> executeHooks() {

        return CollectionsUtils.emptyIterator();
    }

}
