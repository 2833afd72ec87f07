/*
 * Rewrites handlers that catch Throwable or InvocationTargetException so the caught throwable is
 * passed to UncatchableThrowablesTrampoline.evaluate. consumeTryCatchBlock records each such
 * handler label. When consumeLabel later meets one, the label becomes pending, and only the
 * instruction right after it is examined: a POP is replaced by the evaluate call, and an ASTORE is
 * followed by a reload and the call. Any other instruction handled here clears the pending label,
 * and all state is reset when a new method starts.
 */
package valvirel.core.recompiler;

import java.util.LinkedList;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

class UncatchableThrowablesConsumer extends MethodConsumer implements Opcodes {

    private static final String TRAMPOLINE_CLASS_NAME = UncatchableThrowablesTrampoline.class.getName().replace('.', '/');

    /**
     * A handler shared by several try blocks is listed once per block; one visit removes one
     * entry, and the rest are cleared at the next method.
     */
    private LinkedList<Label> allCatchBlockStartLabels;
    private Label pendingCatchBlockStartLabel;

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if(allCatchBlockStartLabels != null) {
            allCatchBlockStartLabels.clear();
        }
        pendingCatchBlockStartLabel = null;
        return super.consumeMethod(access, name, desc, signature, exceptions);
    }


    @Override
    public boolean consumeLabel(Label label) {
        // Labels are always passed through; this only notes whether a recorded handler starts
        // here.
        if(allCatchBlockStartLabels != null) {
            if(allCatchBlockStartLabels.remove(label)) {
                pendingCatchBlockStartLabel = label;
            }
        }
        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        if(pendingCatchBlockStartLabel != null) {
            switch (opcode) {
                case POP:
                    // evaluate takes the throwable and returns void, so this call uses the stack
                    // slot exactly as the replaced POP did; returning true marks the POP as
                    // consumed.
                    getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_CLASS_NAME, "evaluate", "(Ljava/lang/Throwable;)V", false);
                    pendingCatchBlockStartLabel = null;
                    return true;
            }
        }
        return noConsume();
    }

    @Override
    public boolean consumeVarInsn(int opcode, int var) {
        if(pendingCatchBlockStartLabel != null) {
            switch (opcode) {
                case ASTORE:
                    // The store is injected first and the method returns true, so the local is
                    // written, then reloaded for evaluate, and the handler body still sees the
                    // stored value.
                    getInjector().injectVarInsn(opcode, var);
                    getInjector().injectVarInsn(ALOAD, var);
                    getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_CLASS_NAME, "evaluate", "(Ljava/lang/Throwable;)V", false);
                    pendingCatchBlockStartLabel = null;
                    return true;
            }
        }
        return noConsume();
    }

    @Override
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Other exception types, including the null type ASM reports for finally blocks, are left
        // alone.
        if("java/lang/Throwable".equals(type) || "java/lang/reflect/InvocationTargetException".equals(type)) {
            if(allCatchBlockStartLabels == null) {
                allCatchBlockStartLabels = new LinkedList<>();
            }
            allCatchBlockStartLabels.addLast(handler);
        }
        return false;
    }

    UncatchableThrowablesConsumer(RecompilerClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public boolean consumeIntInsn(int opcode, int operand) {
        return noConsume();
    }
    @Override
    public boolean consumeTypeInsn(int opcode, String type) {
        return noConsume();
    }
    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        return noConsume();
    }
    @Override
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        return noConsume();
    }
    @Override
    public boolean consumeJumpInsn(int opcode, Label label) {
        return noConsume();
    }
    @Override
    public boolean consumeLdcInsn(Object cst) {
        return noConsume();
    }
    @Override
    public boolean consumeIincInsn(int var, int increment) {
        return noConsume();
    }
    @Override
    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        return noConsume();
    }
    @Override
    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        return noConsume();
    }
    @Override
    public boolean consumeMultiANewArrayInsn(String desc, int dims) {
        return noConsume();
    }
    @Override
    public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        return noConsume();
    }

    /**
     * Any other instruction seen here right after a handler label cancels the rewrite for that
     * handler.
     */
    private boolean noConsume() {
        pendingCatchBlockStartLabel = null;
        return false;
    }

}
