/*
 * Chooses, for each method of String and the string builder classes, which method visitor rewrites
 * its bytecode. The rewrites make hashing, capacity growth, trimming and inflation call into the
 * taint trampoline. The constructor first refuses Java 9+ runtimes whose String, StringBuilder or
 * StringBuffer internals are char-coded or have a coder offset of Long.MIN_VALUE. visitMethod
 * always gets the downstream visitor first and then wraps it, returning it unwrapped for any
 * method or class it does not match.
 */
package valvirel.core.tainting.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.StringInternals;

public final class OpenJDKClassVisitor extends ClassVisitor {

  private final ClassFileInfo classFileInfo;
  private final Class clazz;

  public OpenJDKClassVisitor(final ClassFileInfo info, final Class clazz, final ClassVisitor visitor) {
    super(Opcodes.ASM9, visitor);
    this.classFileInfo = info;
    this.clazz = clazz;

    // Any single one of these conditions is enough. The self-test is told first if it is enabled,
    // and the exception is thrown either way, so no visitor is built.
    if (JREInfo.getHostInfo().isJava9Plus()
        && (StringInternals.CHAR_CODED_STRING
        || StringInternals.STRING_CODER_OFFSET == Long.MIN_VALUE
        || StringInternals.CHAR_CODED_STRING_BUILDER
        || StringInternals.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE
        || StringInternals.CHAR_CODED_STRING_BUFFER
        || StringInternals.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE)) {
      BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
      throw new UnsupportedOperationException("Unsupported string coding");
    }
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                                   final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

    // inject calls to the trampoline (maybe)
    String className = this.clazz.getName();

    // Every String method other than hashCode()I, constructors included, gets the hash-field read
    // rewrite.
    if (className.equals("java.lang.String")) {
      if (name.equals("hashCode") && descriptor.equals("()I"))

        return new HashCodeVisitor(this.classFileInfo, mv);

      // trampolinize all String hashCode access
      return new GetFieldHashCodeVisitor(mv);
    }

    if (className.equals("java.lang.AbstractStringBuilder") || className.equals("java.lang.StringBuilder")
        || className.equals("java.lang.StringBuffer")) {
      // Checks run in order and the first match wins. For example, a (I)V method named setLength
      // passes none of the name checks and comes back unwrapped.
      if (name.equals("trimToSize") && descriptor.equals("()V"))
        return new TrimToSizeVisitor(mv);

      if (name.equals("append") && hasPublicInstanceMethodCode(access))
        return getAppendVisitor(mv, this.clazz, descriptor);

      if (name.equals("insert") && hasPublicInstanceMethodCode(access))
        return getInsertVisitor(mv, this.clazz, descriptor);

      if (descriptor.equals("(I)V"))
        return getExpandCapacityVisitor(mv, this.clazz, name);

      if (className.equals("java.lang.AbstractStringBuilder") && name.equals("inflate") && descriptor.equals("()V"))
        return new InflateVisitor(mv, this.clazz);
    }

    return mv;
  }

  /**
   * Checks only that the method has a body (neither abstract nor native) and is an instance
   * method, so slot 0 holds the receiver that the capacity visitors load.
   */
  private static boolean hasPublicInstanceMethodCode(final int access) {
    return (access & Opcodes.ACC_ABSTRACT) == 0 && (access & Opcodes.ACC_NATIVE) == 0
        && (access & Opcodes.ACC_STATIC) == 0;
  }

  private static MethodVisitor getExpandCapacityVisitor(final MethodVisitor mv, final Class clazz,
                                                        final String methodName) {
    // Only these three names are rewritten, whichever of them the builder class declares with an
    // (I)V descriptor.
    if (methodName.equals("expandCapacity") || methodName.equals("ensureCapacity")
        || methodName.equals("ensureCapacityInternal"))
      return new ExpandCapacityVisitor(mv, clazz);

    return mv;
  }

  private static MethodVisitor getInsertVisitor(final MethodVisitor mv, final Class clazz, String desc) {
    if (desc.startsWith("(ILjava/lang/String;)") || desc.startsWith("(ILjava/lang/String;II)")
        || desc.startsWith("(ILjava/lang/StringBuffer;)") || desc.startsWith("(ILjava/lang/StringBuffer;II)")
        || desc.startsWith("(ILjava/lang/StringBuilder;)") || desc.startsWith("(ILjava/lang/StringBuilder;II)")
        || desc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
        || desc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
        || desc.startsWith("(ILjava/lang/CharSequence;)") || desc.startsWith("(ILjava/lang/CharSequence;II)")
        || desc.startsWith("(I[C)") || desc.startsWith("(I[CII)") || desc.startsWith("(IZ)")
        || desc.startsWith("(IC)") || desc.startsWith("(II)") || desc.startsWith("(IJ)")
        || desc.startsWith("(IF)") || desc.startsWith("(ID)"))
      return new EnsureCapacityVisitor(mv, clazz, desc);

    return mv;
  }

  private static MethodVisitor getAppendVisitor(final MethodVisitor mv, final Class clazz, String desc) {
    // Same set as insert without the offset. Because (I) is a prefix test, append(int) matches,
    // and unmatched descriptors such as (Ljava/lang/Object;) keep their original code.
    if (desc.startsWith("(Ljava/lang/String;)") || desc.startsWith("(Ljava/lang/String;II)")
        || desc.startsWith("(Ljava/lang/StringBuffer;)") || desc.startsWith("(Ljava/lang/StringBuffer;II)")
        || desc.startsWith("(Ljava/lang/StringBuilder;)") || desc.startsWith("(Ljava/lang/StringBuilder;II)")
        || desc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
        || desc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
        || desc.startsWith("(Ljava/lang/CharSequence;)") || desc.startsWith("(Ljava/lang/CharSequence;II)")
        || desc.startsWith("([C)") || desc.startsWith("([CII)") || desc.startsWith("(Z)")
        || desc.startsWith("(C)") || desc.startsWith("(I)") || desc.startsWith("(J)")
        || desc.startsWith("(F)") || desc.startsWith("(D)"))
      return new EnsureCapacityVisitor(mv, clazz, desc);

    return mv;
  }
}
