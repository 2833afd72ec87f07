/*
 * Supplies a policy file on disk as a source; its absolute path is both the path reported in
 * errors and the text of toString.
 */
package renlera.java.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A policy file on disk.
 */
public class FileArmrSource implements ArmrSource {

    private final File file;

    public FileArmrSource(File file) {
        this.file = file;
    }

    @Override
    public String getAbsoluteFilePath() {
        return file.getAbsolutePath();
    }

    @Override
    public BufferedReader openReader() throws IOException {
        // Each call opens a fresh UTF-8 stream, so the file can be read again, and a missing file
        // fails here with an IOException.
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return getAbsoluteFilePath();
    }
}
