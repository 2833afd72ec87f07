package valvirel.core.tainting.asm;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Puts a call to TaintTrampoline.ensureCapacity at the very start of an append or insert method,
 * passing the method's own arguments plus the builder's state before the original body runs.
 */
class EnsureCapacityVisitor extends MethodVisitor {

  private final String valueClass;
  private final String countClass;
  private final String inputDesc;
  private int stackSlots;

  EnsureCapacityVisitor(final MethodVisitor v, final Class clazz, String desc) {
    super(Opcodes.ASM9, v);

    // The field may be declared in a superclass such as AbstractStringBuilder, so the GETFIELD
    // owner has to be the declaring class and not clazz itself.
    Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
    valueClass = valueField.getDeclaringClass().getName().replace('.', '/');

    Field countField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "count");
    countClass = countField.getDeclaringClass().getName().replace('.', '/');

    // Builder and String parameter types are widened to CharSequence so a single trampoline
    // overload per shape serves them all. "String;II" is rewritten only with its range pair, which
    // keeps a plain "(Ljava/lang/String;)" unchanged.
    desc = desc.replace("AbstractStringBuilder;", "CharSequence;");
    desc = desc.replace("StringBuilder;", "CharSequence;");
    desc = desc.replace("StringBuffer;", "CharSequence;");
    desc = desc.replace("String;II", "CharSequence;II");
    inputDesc = desc;
  }

  @Override
  public void visitCode() {
    if (JREInfo.getHostInfo().isJava9Plus())
      injectJava9Code();

    else
      injectJava8Code();
  }


  private void injectJava9Code() {
    //============================
    // visit input values
    //============================

    visitInputValues();

    //============================
    // load this.value: to know the object's size and type
    //============================

    // stack: (input values)

    super.visitVarInsn(ALOAD, 0);
    // One copy of 'this' stays on the stack as the Object argument, and the other is consumed by
    // GETFIELD value.
    super.visitInsn(DUP);

    // stack: (input values), this, this

    super.visitFieldInsn(GETFIELD, valueClass, "value", "[B");

    // stack: (input values), this, value

    //============================
    // inject load of AbstractStringBuilder.count
    //============================
    super.visitVarInsn(ALOAD, 0);
    super.visitFieldInsn(GETFIELD, countClass, "count", "I");

    // stack: (input values), this, value, count

    //============================
    // inject load of AbstractStringBuilder.coder
    //============================
    super.visitVarInsn(ALOAD, 0);
    // On Java 9+ the coder is read from the same class that declares count.
    super.visitFieldInsn(GETFIELD, countClass, "coder", "B");

    // stack: (input values), this, value, count, coder

    //============================
    // inject call to trampoline
    //============================
    final String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";

    super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.SLASH_NAME, "ensureCapacity", trampDesc, false);

    // ASM packs the argument size in the upper bits, so shifting right by 2 gives the argument
    // slot count, for example 8 for (ILjava/lang/CharSequence;Ljava/lang/Object;[BIB)V after sizes
    // are summed.
    stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2; // # slots needed on operand stack
  }

  private void injectJava8Code() {
    //============================
    // visit input values
    //============================

    visitInputValues();

    //============================
    // load this.value: to know the object's size and type
    //============================

    // stack: (input values)

    super.visitVarInsn(ALOAD, 0);
    super.visitInsn(DUP);

    // stack: (input values), this, this

    super.visitFieldInsn(GETFIELD, valueClass, "value", "[C");

    // stack: (input values), this, value

    //============================
    // inject load of AbstractStringBuilder.count
    //============================

    super.visitVarInsn(ALOAD, 0);
    super.visitFieldInsn(GETFIELD, countClass, "count", "I");

    // stack: (input values), this, value, count

    //============================
    // inject call to trampoline
    //============================

    final String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[CI)V";

    super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.SLASH_NAME, "ensureCapacity", trampDesc, false);

    stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2; // # slots needed on operand stack
  }

  private void visitInputValues() {
    final Type[] inputArgs = Type.getArgumentTypes(inputDesc);
    // Slot 0 holds 'this', so arguments start at 1 and long or double arguments advance the slot
    // by 2.
    int slot = 1; // long and double arguments take two local slots

    for (final Type type : inputArgs) {
      super.visitVarInsn(type.getOpcode(ILOAD), slot); // load the method argument
      slot += type.getSize();
    }
  }

  /**
   * Returns the text between the parentheses, for example "ILjava/lang/CharSequence;" for
   * "(ILjava/lang/CharSequence;)...".
   */
  private String getInputDescriptor() {
    return inputDesc.substring(1, inputDesc.indexOf(')'));
  }

  @Override
  public void visitMaxs(final int stack, final int locals) {
    // Makes room on the stack for the injected call while keeping any larger depth the original
    // method needs.
    super.visitMaxs(Math.max(stackSlots, stack), locals);
  }
}
