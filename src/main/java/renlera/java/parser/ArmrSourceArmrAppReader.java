package renlera.java.parser;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the apps of the given sources in order. A source with a syntax or app error is left out
 * whole: the error is thrown, and the next call goes on with the following source, keeping the
 * apps read before.
 */
public class ArmrSourceArmrAppReader implements MultiArmrAppReader<BufferedReader> {

    private final List<ArmrSource> sources;
    private final List<ArmrApp> apps = new ArrayList<>();
    private int nextSource;

    public ArmrSourceArmrAppReader(Collection<ArmrSource> sources) {
        // Copied so that later changes to the caller's collection cannot shift the sources that
        // nextSource counts through.
        this.sources = new ArrayList<>(sources);
    }

    @Override
    public Collection<ArmrApp> readApps() throws IOException, InvalidArmrAppException {
        while (nextSource < sources.size()) {
            // Moved past the source before reading it, so a failing source is not read again.
            ArmrSource source = sources.get(nextSource++);
            apps.addAll(readSource(source));
        }
        // A copy, so the caller cannot change the apps kept for the next call.
        return new ArrayList<>(apps);
    }

    private static List<ArmrApp> readSource(ArmrSource source) throws IOException, InvalidArmrAppException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = source.openReader()) {
            char[] buffer = new char[8192];
            // read gives -1 at the end of the text, and with a non-empty buffer it never gives 0,
            // so stopping at anything not positive ends at the end of the text.
            for (int read; (read = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, read);
            }
        }
        String path = source.getAbsoluteFilePath();
        ArmrRuleBinder binder = new ArmrRuleBinder(path);
        List<ArmrApp> result = new ArrayList<>();
        // If parsing or binding throws, result is dropped, so no app of this source reaches apps.
        for (ArmrParser.App app : new ArmrParser(path, text.toString()).parse()) {
            result.add(binder.bindApp(app));
        }
        return result;
    }
}
