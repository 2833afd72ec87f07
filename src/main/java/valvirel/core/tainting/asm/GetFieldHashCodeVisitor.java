/*
 * Rewrites String method bodies so that each read of String's cached hash field becomes a call to
 * String.hashCode().
 */
package valvirel.core.tainting.asm;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.utils.ReflectionUtils;

class GetFieldHashCodeVisitor extends MethodVisitor {

  private final String hashCodeFieldName;

  GetFieldHashCodeVisitor(final MethodVisitor visitor) {
    super(Opcodes.ASM9, visitor);

    // the cached hash field of String is named either 'hash' or 'hashCode'
    Field field = ReflectionUtils.getDeclaringField(String.class, "hash");

    // Falls back to 'hashCode' when no 'hash' field exists, and the OrFail lookup fails if neither
    // is declared.
    if (field == null)
      field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");

    this.hashCodeFieldName = field.getName();
  }

  @Override
  public void visitFieldInsn(final int opcode, String owner, String name, String desc) {
    if (opcode == Opcodes.GETFIELD && owner.equals("java/lang/String") && name.equals(this.hashCodeFieldName)
        && desc.equals("I"))
      super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false);

    else
      super.visitFieldInsn(opcode, owner, name, desc);
  }
}
