package valvirel.core.tainting.asm;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * In inflate(), the array about to be stored into value is routed through TaintTrampoline.inflate
 * together with the old array and count, so taint can follow the change in encoding.
 */
class InflateVisitor extends MethodVisitor {

  private String valueClass;

  InflateVisitor(final MethodVisitor v, final Class clazz) {
    super(Opcodes.ASM9, v);

    Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
    this.valueClass = valueField.getDeclaringClass().getName().replace('.', '/');
  }

  @Override
  public void visitFieldInsn(final int opcode, String owner, String name, String descriptor) {
    if (opcode == Opcodes.PUTFIELD && owner.equals(this.valueClass) && name.equals("value")
        && descriptor.equals("[B")) {
      // stack: {thiz: obj, [B}

      //============================
      // inject load of this.value
      //============================
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // This still reads the old array, because the original PUTFIELD has not run yet.
      super.visitFieldInsn(Opcodes.GETFIELD, this.valueClass, "value", "[B");

      // stack: {thiz: obj, [B, old_val: [B}

      //============================
      // inject load of this.count
      //============================
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, this.valueClass, "count", "I");

      // stack: {thiz: obj, [B, old_val: [B, count: int}

      //============================
      // inject call to trampoline
      //============================
      super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME, "inflate",
          "(Ljava/lang/Object;[B[BI)[B", false);

      // stack: {new_val: [B}

      //============================
      // stack must end with: {thiz: obj, new_val: [B}
      //============================
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // After the call, 'this' and the new array are below the original 'this', so SWAP puts them
      // back in the order PUTFIELD expects.
      super.visitInsn(Opcodes.SWAP);

      // stack: {thiz: obj, new_val: [B}

      // (nothing else to do: the original PUTFIELD op will store
      // the new value on 'this' and consume both 'this'
      // and the new value at the same time)
    }

    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMaxs(int stack, int locals) {
    super.visitMaxs(Math.max(4, stack), locals);
  }
}
