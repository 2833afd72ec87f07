/*
 * Joins two method hook infos into one view that only answers lookups. Enter and execute hook
 * iterators come from both sides. Each onEnter, onExecute and onExit asks both sides and accepts
 * an answer from at most one of them. The add methods are refused. Instances come only from
 * combine, which skips wrapping when either side is null.
 */
package valvirel.core.recompiler;

import java.util.Iterator;

import valvirel.core.utils.CompoundIterator;

final class CompoundMethodHookInfo extends MethodHookInfo {

    private final MethodHookInfo firstInfo;
    private final MethodHookInfo secondInfo;

    private CompoundMethodHookInfo(final MethodHookInfo firstInfo, final MethodHookInfo secondInfo) {

        // A compound has no single target class, so HookInfo.getTargetClass refuses this type
        // rather than return this placeholder.
        super("<COMPOUND>");

        this.firstInfo = firstInfo;
        this.secondInfo = secondInfo;
    }

    @Override
    public Iterator<MemberInfo> enterHooks() {
        // Passes the first info's iterator and then the second's to CompoundIterator.combine.
        return CompoundIterator.combine(firstInfo.enterHooks(), secondInfo.enterHooks());
    }

    @Override
    public Iterator<MemberInfo> executeHooks() {
        return CompoundIterator.combine(firstInfo.executeHooks(), secondInfo.executeHooks());
    }

    @Override
    public void addMethodHook(final MemberInfo member, final ReturnHook hook) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addEnterHook(final MemberInfo member, final ActionHook hook) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addExitHook(final MemberInfo member, final ReturnHook hook) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReturnHook onExecute(final MemberInfo member, final int accessFlags) {
        // Both sides are always queried. If each returns a hook, the member is claimed twice and
        // that is an invalid state; otherwise the non-null hook, or null, is returned.
        final ReturnHook h1 = firstInfo.onExecute(member, accessFlags), h2 = secondInfo.onExecute(member, accessFlags);
        if (h1 != null && h2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + member);
        }
        return h1 == null ? h2 : h1;
    }

    @Override
    public ActionHook onEnter(final MemberInfo member, final int accessFlags) {
        final ActionHook h1 = firstInfo.onEnter(member, accessFlags), h2 = secondInfo.onEnter(member, accessFlags);
        if (h1 != null && h2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + member);
        }
        return h1 == null ? h2 : h1;
    }

    @Override
    public ReturnHook onExit(final MemberInfo member, final int accessFlags) {
        final ReturnHook h1 = firstInfo.onExit(member, accessFlags), h2 = secondInfo.onExit(member, accessFlags);
        if (h1 != null && h2 != null) {
            throw RecompilerError.invalidState("memberInfo:" + member);
        }
        return h1 == null ? h2 : h1;
    }

    static MethodHookInfo combine(final MethodHookInfo first, final MethodHookInfo second) {
        // With first null the result is second, even when that is also null; combine(a, null)
        // returns a itself, unwrapped.
        return first == null ? second : second == null ? first : new CompoundMethodHookInfo(first, second);
    }

}
