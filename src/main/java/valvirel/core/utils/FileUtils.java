package valvirel.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Opens the file as text and reads its first line; any failure to open or read gives false.
     */
    public static boolean testTextFileReadLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The line is discarded. Reading it shows the content can be read, not just opened.
            reader.readLine();
            return true;
        } catch (IOException | RuntimeException failed) {
            return false;
        }
    }
}
