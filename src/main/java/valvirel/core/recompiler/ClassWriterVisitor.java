package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.MethodWriter;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;

public class ClassWriterVisitor extends ClassVisitor {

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

        if (mv instanceof MethodWriter) {
            // The flags are masked in place on the writer, and the new value is returned.
            return ((MethodWriter) mv).accessFlags &= andMask;
        }
        else {
            // When the visitor is not a MethodWriter, no flags change and 0 is returned.
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid type '" + (mv != null ? mv.getClass() : null) + "'");
        }

        return 0;
    }

}
