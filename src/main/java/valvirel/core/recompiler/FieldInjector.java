/*
 * Adds one synthetic, transient field to the class being written. The field name is the given name
 * behind a prefix drawn at random once, when this class initializes. injectField writes the field
 * directly to the class writer, with no signature and no constant value.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class FieldInjector implements Opcodes {

    private static final int REQUIRED_ACCESS_FLAGS = ACC_SYNTHETIC | ACC_TRANSIENT;
    private static final String FIELD_NAME_PREFIX;

    static {

        // pick a non-negative random number with at least five digits for the prefix
        while (true) {

            // Keeps the low 32 bits of the random double's bit pattern. Negative values and values
            // with fewer than five digits are drawn again, and only the first five digits are
            // used.
            final int randomInt = (int) Double.doubleToRawLongBits(Math.random());

            final String randomStr = String.valueOf(randomInt);

            if (randomInt >= 0 && randomStr.length() >= 5) {
                FIELD_NAME_PREFIX = "valvirel$" + randomStr.substring(0, 5) + '_';
                break;
            }
        }
    }

    private final String name;
    private final String descriptor;
    private final int    accessFlags;

    FieldInjector(final String name, final Class type, final int additionalFlags) {
        this(name, Type.getType(type).getDescriptor(), additionalFlags);
    }

    private FieldInjector(final String name, final String desc, final int additionalFlags) {
        // The name gets the per-run prefix, for example "valvirel$12345_" followed by the given
        // name.
        this.name       = FIELD_NAME_PREFIX.concat(name);
        this.descriptor = desc;
        // Synthetic and transient are always set; additionalFlags can only add further flags.
        this.accessFlags = REQUIRED_ACCESS_FLAGS | additionalFlags;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    void injectField(final RecompilerClassVisitor cv) {
        final ClassVisitor writer = cv.getClassWriter();

        final FieldVisitor visitor = writer.visitField(accessFlags, name, descriptor, null, null);
        visitor.visitEnd();
    }

}
