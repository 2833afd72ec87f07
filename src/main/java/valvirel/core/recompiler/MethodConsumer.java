/*
 * Base class for per-method consumers driven by a recompiler visitor. consumeMethod records the
 * current method, and the visitor then calls the consume* callback for each element of its code.
 * Every instruction-level callback, including frames, defaults to consumeInstructions(), so a
 * subclass can override that one method to answer for all instructions. The method-level callbacks
 * (annotations, attributes, code, maxs, end) return null or false on their own. The injector and
 * reentrant method visitor arrive through package-private setters. getInjector marks the class
 * modified, and the injector is dropped at class end.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.TypePath;

import valvirel.core.logging.BuiltInSelfTest;

public abstract class MethodConsumer extends Consumer {

    private MethodInjector mv;

    private RecompilerMethodVisitor methodVisitor;
    protected String methodName;
    protected String methodDesc;
    private int access;
    private DataFlowTable dataFlowTable;

    protected MethodConsumer(RecompilerClassVisitor cv) {

        super(cv);
    }

    /* package private */ final void setReentrantMethodVisitor(RecompilerMethodVisitor mv) {

        methodVisitor = mv;
    }

    /**
     * Provides the injector for the method.
     * Automatically sets the modified state to avoid missing changes.
     *
     * @return MethodInjector
     */
    protected final MethodInjector getInjector() {
        // A missing injector is reported through the built-in self test, for example when it is
        // used after visitClassEnd.
        if (mv == null) {
            BuiltInSelfTest.RECOMPILER.fail("Injector not set");
        }

        // Each call counts as a change to the class, even if the caller then injects nothing.
        cv.markModified();

        return mv;
    }

    /**
     * One table is kept per consumer and reread only when methodName or methodDesc differs from
     * the method it last read, so repeated calls within one method reuse it. consumeMethod must
     * have set both fields first.
     */
    protected DataFlowTable getDataFlowTable() {
        if (dataFlowTable == null) {
            dataFlowTable = new DataFlowTable();
        }
        if (!methodName.equals(dataFlowTable.getMethodName()) || !methodDesc.equals(dataFlowTable.getMethodDesc())) {
            // Reading the method goes through getInjector(), so building a table also marks the
            // class modified.
            dataFlowTable.readMethod(getReentrantMethod(), getInjector(), access, methodName, methodDesc);
        }

        return dataFlowTable;
    }

    /* package private */ final void setInjector(MethodInjector mv) {
        this.mv = mv;
    }

    public RecompilerMethodVisitor getReentrantMethod() {

        return methodVisitor;
    }

    public int getCurrentMethod() {

        return methodVisitor.getCurrentMethod();
    }

    public int getCurrentInstruction() {

        return methodVisitor.getCurrentInstruction();
    }

    /**
     * The opcode is read from the raw class bytes after the class reader maps the current method
     * and instruction numbers to a byte offset.
     */
    public int getCurrentOpcode() {
        ClassReaderVerifier cr = getClassReader();
        int index = cr.getInstructionIndex(getCurrentMethod(), getCurrentInstruction());

        return cr.readByte(index);
    }

    @Override
    public void visitClassEnd() {
        super.visitClassEnd();

        // Clearing the injector at class end keeps a consumer from writing into a finished class.
        mv = null;
    }

    /** *******************     visitor delegated methods        ****************** */

    public boolean consumeMethod(int access, String name, String descriptor, String signature, String[] exceptions) {

        // These fields drive getDataFlowTable's check for a new method, so overrides must keep
        // them set.
        methodName = name;
        methodDesc = descriptor;
        this.access = access;

        return false;
    }

    /**
     * Default action for the instruction callbacks: nothing is consumed.
     */
    public boolean consumeInstructions() {

        return false;
    }

    AnnotationVisitor consumeAnnotationDefault() {

        return null;
    }

    AnnotationVisitor consumeAnnotation(String descriptor, boolean visible) {

        return null;
    }

    AnnotationVisitor consumeTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {

        return null;
    }

    AnnotationVisitor consumeParameterAnnotation(int parameter, String descriptor, boolean visible) {

        return null;
    }

    boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public boolean consumeCode() {
        return false;
    }

    /**
     * Frames go through consumeInstructions, the same as instructions.
     */
    boolean consumeFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {

        return consumeInstructions();
    }

    public boolean consumeInsn(int opcode) {

        return consumeInstructions();
    }

    public boolean consumeIntInsn(int opcode, int operand) {

        return consumeInstructions();
    }

    public boolean consumeVarInsn(int opcode, int var) {

        return consumeInstructions();
    }

    public boolean consumeTypeInsn(int opcode, String type) {

        return consumeInstructions();
    }

    public boolean consumeFieldInsn(int opcode, String owner, String name, String descriptor) {

        return consumeInstructions();
    }

    public boolean consumeMethodInsn(int opcode, String owner, String name, String descriptor, boolean reqIntf) {

        return consumeInstructions();
    }

    public boolean consumeInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {

        return consumeInstructions();
    }

    public boolean consumeJumpInsn(int opcode, Label label) {

        return consumeInstructions();
    }

    public boolean consumeLabel(Label label) {

        return consumeInstructions();
    }

    public boolean consumeLdcInsn(Object cst) {

        return consumeInstructions();
    }

    public boolean consumeIincInsn(int var, int increment) {

        return consumeInstructions();
    }

    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {

        return consumeInstructions();
    }

    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {

        return consumeInstructions();
    }

    public boolean consumeMultiANewArrayInsn(String descriptor, int numDimensions) {

        return consumeInstructions();
    }

    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {

        return consumeInstructions();
    }

    public boolean consumeLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {

        return consumeInstructions();
    }

    public boolean consumeLineNumber(int line, Label start) {

        return consumeInstructions();
    }

    /**
     * consumeMaxs and consumeEnd bypass consumeInstructions, so overriding that method never
     * affects them.
     */
    public boolean consumeMaxs(int maxStack, int maxLocals) {

        return false;
    }

    public boolean consumeEnd() {
        return false;
    }
}
