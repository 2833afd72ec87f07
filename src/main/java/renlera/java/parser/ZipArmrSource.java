package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A policy file stored as an entry of a zip; the zip stays open while the entry is read.
 */
public class ZipArmrSource implements ArmrSource {

    private final ZipFile zipFile;
    private final ZipEntry entry;

    public ZipArmrSource(ZipFile zipFile, ZipEntry entry) {
        this.zipFile = zipFile;
        this.entry = entry;
    }

    @Override
    public String getAbsoluteFilePath() {
        // "::" joins the two names, e.g. /p/a.zip and rules/x.armr give /p/a.zip::rules/x.armr.
        return zipFile.getName() + "::" + entry.getName();
    }

    @Override
    public BufferedReader openReader() throws IOException {
        // Closing this reader closes only the entry's stream, never zipFile; whoever owns the zip
        // closes it once all entries are read.
        return new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return getAbsoluteFilePath();
    }
}
