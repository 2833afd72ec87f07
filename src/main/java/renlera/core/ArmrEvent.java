package renlera.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * Events that patch code reports for its patch rule with {@code ArmrEvent.report(severity, message)}.
 * They go to the one sink the agent sets; events reported while no sink is set are dropped.
 */
public final class ArmrEvent {
    public interface EventSink {
        void processEvent(ArmrRuleEvent event);
    }

    /**
     * Internal name in slash form, as bytecode names owners; it must follow any move or rename of
     * this class.
     */
    private static final String ARMR_EVENT_SLASH_NAME = "renlera/core/ArmrEvent";
    private static final String REPORT = "report";
    private static final String REPORT_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/String;)V";
    /**
     * Must equal the descriptor of report(String, String, CodeImpl), or the rewritten calls would
     * not link to that overload.
     */
    private static final String PATCH_REPORT_DESCRIPTOR =
            "(Ljava/lang/String;Ljava/lang/String;L" + CodeImpl.PATCH_CLASS_SUPER_NAME_SLASH + ";)V";

    /**
     * Volatile, so a sink set on one thread is seen by the threads that report.
     */
    private static volatile EventSink eventSink;

    private ArmrEvent() {}

    /**
     * Replaces the sink set before.
     */
    public static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    /**
     * Reports an execution of the patch running on this thread.
     *
     * @param severity a label (Low, Medium, High, Very-High) or a grade from 0 to 10
     * @param message the message of the event
     * @throws IllegalStateException when no patch runs on this thread
     */
    public static void report(String severity, String message) {
        // Static methods and other threads have no patch to name here; transformArmrPatch sends
        // instance calls to the three-argument form instead.
        final CodeImpl patch = CodeBlockTrampoline.currentCodeImpl();
        if (patch == null) throw new IllegalStateException("no ARMR patch is running on this thread");
        report(severity, message, patch);
    }

    /**
     * Reports an execution of the given patch. transformArmrPatch points the reports of a patch
     * class here, so they name their patch on any thread.
     */
    public static void report(String severity, String message, CodeImpl patch) {
        // Read the field once, so a concurrent setEventSink(null) between the check and the call
        // cannot cause a NullPointerException.
        final EventSink sink = eventSink;
        if (sink == null) return;

        final ArmrRuleEvent event = new ArmrRuleEvent(patch.getArmrPatch(), CefEventType.EXECUTE_RULE, CefSeverity.fromString(severity));
        event.addSystemExtension("msg", message);
        sink.processEvent(event);
    }

    /**
     * Binds the reports of a compiled patch class to the patch: in its instance methods each call of
     * report(severity, message) becomes report(severity, message, this). Classes that do not extend
     * CodeImpl directly, such as nested classes of the patch, are returned unchanged.
     */
    public static byte[] transformArmrPatch(byte[] classBytes) {
        final ClassReader reader = new ClassReader(classBytes);
        // Only the superclass named directly is checked, so deeper subclasses and nested classes
        // are left as they are.
        if (!CodeImpl.PATCH_CLASS_SUPER_NAME_SLASH.equals(reader.getSuperName())) return classBytes;

        // With flags 0 nothing is recomputed, so the max stack is raised by hand below. The stack
        // map frames stay valid because the stack is the same again after the call.
        final ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                final MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
                // A static method has no this in local 0 to pass, so its calls keep the
                // thread-based form.
                if ((access & Opcodes.ACC_STATIC) != 0) return next;

                return new MethodVisitor(Opcodes.ASM9, next) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // Only the two-argument static report is rewritten; calls that already
                        // pass a patch have another descriptor and are left alone.
                        if ((opcode == Opcodes.INVOKESTATIC) && ARMR_EVENT_SLASH_NAME.equals(owner)
                                && REPORT.equals(name) && REPORT_DESCRIPTOR.equals(descriptor)) {
                            // The severity and message are already on the stack; this goes last.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            // ArmrEvent is a class, so the rewritten call is never an interface
                            // call.
                            super.visitMethodInsn(opcode, owner, name, PATCH_REPORT_DESCRIPTOR, false);
                        }
                        else {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                        }
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The extra ALOAD 0 holds one slot more than the method used at that call,
                        // and never more.
                        super.visitMaxs(maxStack + 1, maxLocals);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
