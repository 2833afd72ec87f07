package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * One policy text, either a file or an entry of a zip.
 */
public interface ArmrSource {

    /**
     * The path reported in errors; an entry of a zip is named "zip path::entry name".
     */
    String getAbsoluteFilePath();

    /**
     * Opens the text as UTF-8; the caller closes the reader.
     */
    BufferedReader openReader() throws IOException;
}
