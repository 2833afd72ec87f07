/*
 * Replaces the body of trimToSize() so it passes the builder to the trampoline's static trimToSize
 * and then returns.
 */
package valvirel.core.tainting.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TaintTrampoline;

class TrimToSizeVisitor extends MethodVisitor {

  TrimToSizeVisitor(final MethodVisitor v) {
    super(Opcodes.ASM9, v);
  }

  @Override
  public void visitCode() {
    //============================
    // suppress the method execution (return void)
    //============================

    // stack: {}

    //============================
    // inject call to trampoline
    //============================
    super.visitVarInsn(Opcodes.ALOAD, 0);

    // stack: {thiz: obj}

    super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME, "trimToSize", "(Ljava/lang/Object;)V",
        false);

    super.visitInsn(Opcodes.RETURN);
    super.visitMaxs(1, 1);
    super.visitEnd();

    // Nulling mv after visitEnd drops every later event from the original body, so that body is
    // never emitted.
    this.mv = null;
  }
}
