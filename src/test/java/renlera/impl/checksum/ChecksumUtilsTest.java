package renlera.impl.checksum;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import valvirel.core.patch.cg.bytes.FormatException;

import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Patch rules list class checksums that must be the same every time the class is loaded.
 */
class ChecksumUtilsTest {

    private static byte[] classWithField(String field) {
        final ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, "a/b/Order", null, "java/lang/Object", null);
        cw.visitField(Opcodes.ACC_PRIVATE, field, "I", null, null).visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void checksumIsStableHexAndFollowsTheClass() throws FormatException {
        final StringWriter debug = new StringWriter();
        final String checksum = ChecksumUtils.generateChecksumForClassBytes(classWithField("qty"), new PrintWriter(debug));

        assertTrue(checksum.matches("[0-9a-f]{8}"), checksum);
        assertEquals(checksum, ChecksumUtils.generateChecksumForClassBytes(classWithField("qty"), new PrintWriter(new StringWriter())));
        assertNotEquals(checksum, ChecksumUtils.generateChecksumForClassBytes(classWithField("count"), new PrintWriter(new StringWriter())));
        assertTrue(debug.toString().contains(checksum));
    }

    @Test
    void unreadableClassBytesAreRefused() {
        assertThrows(FormatException.class,
                () -> ChecksumUtils.generateChecksumForClassBytes(new byte[] { 1, 2, 3, 4 }, new PrintWriter(new StringWriter())));
    }
}
