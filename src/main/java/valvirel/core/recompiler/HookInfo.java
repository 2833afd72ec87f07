package valvirel.core.recompiler;

abstract class HookInfo {

    public static final int UNKNOWN_ACCESS_FLAGS = -1;

    protected final String targetClass;

    protected HookInfo(final String targetClass) {

        // stored in slash form
        this.targetClass = targetClass.replace('.', '/');
    }

    public final String getTargetClass() {

        // A compound has no single target; it is built with the placeholder "<COMPOUND>".
        if (getClass() == CompoundMethodHookInfo.class) {
            throw RecompilerError.invalidState();
        }

        return targetClass;
    }

}
