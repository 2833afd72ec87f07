package renlera.impl.checksum;

import java.io.PrintWriter;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.checksum.CanonicalText;
import valvirel.core.patch.cg.checksum.DualCanonicalTextConsumer;
import valvirel.core.patch.cg.classfile.ClassFile;

/**
 * Checksums of classes, as patch rules list them.
 */
public final class ChecksumUtils {
    private ChecksumUtils() {}

    /**
     * The checksum of a class is the Murmur3 hash of the canonical text of its class file, the same
     * text rapid patches are matched against, as eight lowercase hex digits. The checksum and the
     * text it was computed from are written to debug.
     *
     * @throws FormatException when classBytes is not a readable class file
     */
    public static String generateChecksumForClassBytes(byte[] classBytes, PrintWriter debug) throws FormatException {
        // An unreadable class throws FormatException here, before anything is written to debug.
        final ClassFile classFile = ClassFile.read(new ByteSequence(classBytes));
        final DualCanonicalTextConsumer text = new DualCanonicalTextConsumer();
        CanonicalText.createText(classFile, text);

        // %08x pads with zeros to eight digits, e.g. a hash of 0x1a2b gives 00001a2b.
        final String checksum = String.format("%08x", text.finishAndGetHash());
        debug.println("class checksum " + checksum + " of canonical text:");
        debug.println(text.getString());
        // Flushed here, so the text shows even while the caller keeps the writer open.
        debug.flush();
        return checksum;
    }
}
