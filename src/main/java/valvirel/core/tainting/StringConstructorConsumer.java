/*
 * Rewrites bytecode constructor calls on String, StringBuilder, StringBuffer and CharSequence that
 * take a string-like object, or for String a char or byte array. Right after the real constructor
 * runs, a static StringConstructorTrampoline.init call receives the new object and the same
 * arguments. One-argument constructors are handled by duplicating the top two stack values. Longer
 * ones spill the receiver and arguments to temporary locals and reload them twice. Any other
 * method call is left to other consumers.
 */
package valvirel.core.tainting;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.StringConstructorTrampoline;

final class StringConstructorConsumer extends MethodConsumer implements Opcodes
{
    /**
     * Owner classes whose constructors are candidates; the factory also uses this list to skip
     * these classes themselves.
     */
    private static final String[] TYPES = new String[]{"java/lang/String", "java/lang/StringBuilder",
            "java/lang/StringBuffer", "java/lang/CharSequence"};

    private static final String[] OBJECT_DESCRIPTORS = new String[]{"(Ljava/lang/String;)V",
            "(Ljava/lang/StringBuilder;)V", "(Ljava/lang/StringBuffer;)V", "(Ljava/lang/CharSequence;)V"};

    /**
     * Extra constructor shapes, checked only when the owner is String.
     */
    private static final String[] ARRAY_DESCRIPTORS = new String[]{"([C)V", "([CII)V", "([B)V", "([BI)V", "([BII)V",
            "([BIII)V", "([BLjava/lang/String;)V", "([BLjava/nio/charset/Charset;)V", "([BIILjava/lang/String;)V",
            "([BIILjava/nio/charset/Charset;)V"};

    StringConstructorConsumer(final RecompilerClassVisitor rcv)
    {
        super(rcv);
    }

    static final boolean isTaintedType(final String type)
    {
        for (final String t : TYPES)
            if (type.equals(t))
                return true;
        return false;
    }

    static final boolean isTaintedDescriptor(final String type, final String desc)
    {
        return isTaintedObjectDescriptor(type, desc) || isTaintedArrayDescriptor(type, desc);
    }

    private static boolean isTaintedObjectDescriptor(final String type, final String desc)
    {
        // The owner is not consulted here, so any listed owner with one of these single-object
        // descriptors matches.
        for (final String d : OBJECT_DESCRIPTORS)
            if (desc.equals(d))
                return true;
        return false;

    }

    private static boolean isTaintedArrayDescriptor(final String type, final String desc)
    {
        if (type.equals("java/lang/String"))
            for (final String d : ARRAY_DESCRIPTORS)
                if (desc.equals(d))
                    return true;

        return false;
    }

    @Override
    public final boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc,
            final boolean itf)
    {
        // Only <init> calls on a listed owner with a tracked descriptor pass; everything else
        // yields false.
        if (name.equals("<init>") && isTaintedType(owner) && isTaintedDescriptor(owner, desc))
        {
            return consumeConstructor(opcode, owner, name, desc, itf);
        }
        return false;
    }

    private boolean consumeConstructor(final int opcode, final String owner, final String name, final String desc,
            final boolean itf)
    {
        // ASM packs the argument slots, counting the receiver, above two return-size bits, so the
        // shift gives receiver plus argument slots: (Ljava/lang/String;)V gives 2 and ([CII)V
        // gives 4. The tracked descriptors hold only references and ints, so slots equal the
        // number of values.
        final int nArgs = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (nArgs == 2)
        {
            return consumeSingleArgConstructor(opcode, owner, name, desc, itf);
        }
        else
        {
            return consumeMultiArgConstructor(opcode, owner, name, desc, itf, nArgs);
        }
    }

    private boolean consumeMultiArgConstructor(final int opcode, final String owner, final String name,
            final String desc, final boolean itf, final int nArgs)
    {
        // Spill the receiver and arguments to temporary variables, then reload them
        // once for the constructor and once for the trampoline
        final Type[] args = Type.getArgumentTypes(desc);

        // Returns the receiver's slot. For ([CII)V with temporaries starting at b, the last int
        // goes to b, the first int to b+1, the char array to b+2 and the receiver to b+3.
        final int spillVar = popAllArgs(nArgs, args);

        pushAllArgs(args, spillVar);
        getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
        pushAllArgs(args, spillVar);
        getInjector().visitMethodInsn(INVOKESTATIC, StringConstructorTrampoline.SLASH_NAME, "init",
                toTrampolineDescriptor(owner, desc), false);
        return true;
    }

    private int popAllArgs(final int nArgs, final Type[] args)
    {
        int spillVar = getInjector().allocTempVariables(nArgs);
        // Arguments come off the stack last first, so the loop walks the type array backwards
        // while storing at rising slots.
        for (int iArg = args.length - 1; iArg >= 0; iArg--)
        {
            final Type arg = args[iArg];
            getInjector().injectVarInsn(arg.getOpcode(ISTORE), spillVar);
            spillVar += arg.getSize();
        }
        getInjector().injectVarInsn(ASTORE, spillVar);
        return spillVar;
    }

    private void pushAllArgs(final Type[] args, int tmpVarEnd)
    {
        // Reads the slots back in the opposite order, receiver first from the top slot and then
        // args[0] downward, which rebuilds the original stack layout.
        getInjector().injectVarInsn(ALOAD, tmpVarEnd);
        tmpVarEnd--;
        for (int i = 0; i < args.length; i++)
        {
            final Type arg = args[i];
            getInjector().injectVarInsn(arg.getOpcode(ILOAD), tmpVarEnd);
            tmpVarEnd -= arg.getSize();
        }
    }

    private boolean consumeSingleArgConstructor(final int opcode, final String owner, final String name,
            final String desc, final boolean itf)
    {
        // Inject: arg dup
        // Inject: arg invokespecial()
        // Inject: invokestatic()
        getInjector().allocTempStack(2);
        // The stack holds the receiver and then the argument. DUP2 copies both, the constructor
        // consumes one pair and the copy stays for the trampoline, which is why two extra stack
        // slots are reserved first.
        getInjector().visitInsn(DUP2);
        getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
        getInjector().visitMethodInsn(INVOKESTATIC, StringConstructorTrampoline.SLASH_NAME, "init",
                toTrampolineDescriptor(owner, desc), false);
        return true;
    }

    private static String toTrampolineDescriptor(final String owner, final String desc)
    {
        // Prepends the owner as the first parameter: owner java/lang/String with ([CII)V gives
        // (Ljava/lang/String;[CII)V.
        return new StringBuilder("(L").append(owner).append(";").append(desc, 1, desc.length()).toString();
    }
}
