/*
 * Writes a zero-filled byte array, sized by the first argument, with Java serialization and reads
 * it back from memory. It prints the length read, or the exception that ended the read; only the
 * read is caught, so a failing write or bad argument ends the program.
 */
package testapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialises a byte array of the length given and reads it back, printing the outcome.
 */
public class DeserialApp {

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new byte[Integer.parseInt(args[0])]);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            System.out.println("deserial: read " + ((byte[]) in.readObject()).length + " bytes");
        } catch (Exception stopped) {
            System.out.println("deserial: stopped by " + stopped);
        }
    }
}
