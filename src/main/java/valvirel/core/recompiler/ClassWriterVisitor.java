package valvirel.core.recompiler;

import java.lang.reflect.Field;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;

public class ClassWriterVisitor extends ClassVisitor {

    /**
     * ASM's method writer is package-private and keeps its state in private fields, so its type is
     * looked up by name and its fields are reached through reflection.
     */
    static final Class<?> METHOD_WRITER = asmType("org.objectweb.asm.MethodWriter");

    private static final Field ACCESS_FLAGS = asmField(METHOD_WRITER, "accessFlags");

    public ClassWriterVisitor(final RecompilerClassVisitor rcv, final int compactConstantPoolThreshold) {

        super(Opcodes.ASM9);

        // The constant pool is copied from the reader only while the item count stays at or below
        // the threshold.
        if (rcv.getClassReader()
               .getItemCount() > compactConstantPoolThreshold) {
            // With too many constants in the original class, the writer is built without the reader so
            // the constant pool is rebuilt from scratch instead of copied.
            cv = new ClassWriter(0);
        }
        else {
            // Passing the reader lets ASM copy the original constant pool and unchanged methods as
            // they are.
            cv = new ClassWriter(rcv.getClassReader(), 0);
        }
    }

    public ClassWriter getClassWriter() {
        return (ClassWriter) cv;
    }

    byte[] toByteArray() {
        return getClassWriter().toByteArray();
    }

    int resetAccessFlagsByAND(final MethodVisitor mv, final int andMask) {

        // mv is not always a MethodWriter; other visitor types are reported

        if (mv != null && mv.getClass() == METHOD_WRITER) {
            // The flags are masked in place on the writer, and the new value is returned.
            return andAccessFlags(mv, andMask);
        }
        else {
            // When the visitor is not a MethodWriter, no flags change and 0 is returned.
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid type '" + (mv != null ? mv.getClass() : null) + "'");
        }

        return 0;
    }

    private static int andAccessFlags(final MethodVisitor mv, final int andMask) {
        try {
            final int accessFlags = ACCESS_FLAGS.getInt(mv) & andMask;
            ACCESS_FLAGS.setInt(mv, accessFlags);
            return accessFlags;
        }
        catch (final IllegalAccessException e) {
            throw RecompilerError.invalidState("Cannot write the access flags of " + mv);
        }
    }

    static Class<?> asmType(final String name) {
        try {
            return Class.forName(name, false, ClassWriter.class.getClassLoader());
        }
        catch (final ClassNotFoundException e) {
            throw RecompilerError.invalidState("ASM type not found: " + name);
        }
    }

    static Field asmField(final Class<?> type, final String name) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (final NoSuchFieldException e) {
            throw RecompilerError.invalidState("ASM field not found: " + type.getName() + "." + name);
        }
    }

}
