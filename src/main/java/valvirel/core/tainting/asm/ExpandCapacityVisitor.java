package valvirel.core.tainting.asm;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Prefixes capacity-growth methods taking (I)V with a call to TaintTrampoline.expandCapacity(min,
 * this, value[, coder]).
 */
class ExpandCapacityVisitor extends MethodVisitor {

  private final String valueClass;

  ExpandCapacityVisitor(final MethodVisitor v, final Class clazz) {
    super(Opcodes.ASM9, v);

    Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
    valueClass = valueField.getDeclaringClass().getName().replace('.', '/');
  }

  @Override
  public void visitCode() {
    if (JREInfo.getHostInfo().isJava9Plus())
      injectJava9Code();

    else
      injectJava8Code();
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // Three stack slots cover the int, the object and the array loaded before the descriptor's
    // fourth value, and two locals cover 'this' and min. The Java 9 path pushes four values, so it
    // relies on the original maxStack being at least 4.
    super.visitMaxs(Math.max(maxStack, 3), Math.max(maxLocals, 2));
  }

  private void injectJava9Code() {
    //============================
    // load method input values
    //============================

    // stack: {}

    super.visitVarInsn(ILOAD, 1);

    // stack: {min: int}

    //============================
    // load this.value: to know the object's size and type
    //============================
    super.visitVarInsn(ALOAD, 0);
    super.visitInsn(DUP);
    super.visitFieldInsn(GETFIELD, valueClass, "value", "[B");

    // stack: {min: int, this: obj, value: [B}

    //============================
    // inject load of AbstractStringBuilder.coder
    //============================
    super.visitVarInsn(ALOAD, 0);
    super.visitFieldInsn(GETFIELD, valueClass, "coder", "B");

    // stack: {int, obj, [B, B}

    //============================
    // inject call to trampoline
    //============================
    super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.SLASH_NAME, "expandCapacity", "(ILjava/lang/Object;[BB)V",
        false);
  }

  private void injectJava8Code() {
    //============================
    // load method input values
    //============================

    // stack: {}

    super.visitVarInsn(ILOAD, 1);

    // stack: {min: int}

    //============================
    // load this.value: to know the object's size and type
    //============================
    super.visitVarInsn(ALOAD, 0);
    super.visitInsn(DUP);
    super.visitFieldInsn(GETFIELD, valueClass, "value", "[C");

    // stack: {min: int, this: obj, value: [C}

    //============================
    // inject call to trampoline
    //============================
    super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.SLASH_NAME, "expandCapacity", "(ILjava/lang/Object;[C)V",
        false);
  }
}
