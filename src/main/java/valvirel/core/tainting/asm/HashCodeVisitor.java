/*
 * Replaces the body of String.hashCode() so it passes the String and its cached hash field to the
 * trampoline's static hashCode and returns that int. visitCode writes the whole new body,
 * including its max sizes and end, then drops the downstream visitor so the original instructions
 * are not emitted. The field rewrite swaps reads of the hash field for a local variable until a
 * write to that field is seen.
 */
package valvirel.core.tainting.asm;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

class HashCodeVisitor extends MethodVisitor {

  private final int hashVarIndex;
  private boolean staleHashVar;

  HashCodeVisitor(final ClassFileInfo classFileInfo, final MethodVisitor v) {
    super(Opcodes.ASM9, v);

    // The original method's max locals is its first unused slot, so it becomes the index of the
    // hash local; a negative value fails the self-test.
    this.hashVarIndex = classFileInfo.getMaxLocals("hashCode", "()I");

    if (this.hashVarIndex < 0)
      BuiltInSelfTest.TAINTING.fail("invalid state");
  }

  @Override
  public void visitCode() {
    //============================
    // suppress original method code
    //============================

    super.visitCode();

    //============================
    // method becomes:
    // return TaintTrampoline.hashCode(this, this.hash)
    //============================

    super.visitVarInsn(Opcodes.ALOAD, 0); // stack: 'this'
    super.visitInsn(Opcodes.DUP); // stack: 'this,this'
    Field field = ReflectionUtils.getDeclaringField(String.class, "hash");

    if (field == null)
      field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");

    super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/String", field.getName(), "I"); // stack: 'this,hash'
    super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME, "hashCode",
        "(Ljava/lang/String;I)I", false);
    super.visitInsn(Opcodes.IRETURN);
    super.visitMaxs(2, 1);
    super.visitEnd();

    // With mv null, every later event from the original body, including its own visitMaxs and
    // visitEnd, goes nowhere.
    this.mv = null;
  }

  @Override
  public void visitFieldInsn(final int opcode, String owner, String name, String descriptor) {
    if (owner.equals("java/lang/String") && name.equals("hash") && descriptor.equals("I")) {
      // 'putfield', 'this.hash =' indicates that the local hash variable
      // no longer holds a valid value
      if (opcode == Opcodes.PUTFIELD)
        this.staleHashVar = true;

      // i.e. put our taint-aware result on the operand stack
      if (opcode == Opcodes.GETFIELD && !this.staleHashVar) {
        // POP 'this'
        super.visitInsn(Opcodes.POP);

        // LOAD the local hash variable
        super.visitVarInsn(Opcodes.ILOAD, this.hashVarIndex);
        return;
      }
    }
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    super.visitMaxs(Math.max(3, maxStack), maxLocals + 1);
  }
}
