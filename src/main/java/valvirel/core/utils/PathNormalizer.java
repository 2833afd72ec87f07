package valvirel.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathNormalizer {

    private static final char SEPARATOR = File.separatorChar;

    private PathNormalizer() {
    }

    /**
     * Lexical normalisation, without touching the file system: repeated separators are merged, "."
     * segments dropped and each ".." removes the segment before it. A ".." above the root of an
     * absolute path is dropped, while leading ".." segments of a relative path are kept. '/' and
     * the platform separator both separate segments, and the result uses the platform separator.
     * A Windows drive ("C:") or UNC ("\\server") prefix is kept as it is.
     */
    public static String normalize(String path) {
        // null and "" come back as they are.
        if (path == null || path.length() == 0) {
            return path;
        }

        int start = 0;
        String prefix = "";
        // Drive letters are recognised only where the separator is a backslash. Elsewhere "C:" is
        // an ordinary segment.
        if (SEPARATOR == '\\' && path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':') {
            prefix = path.substring(0, 2);
            start = 2;
        }
        boolean absolute = start < path.length() && isSeparator(path.charAt(start));
        if (absolute) {
            // UNC needs two separators at the very start, so a drive path never counts as UNC.
            boolean unc = SEPARATOR == '\\' && start == 0 && path.length() > 1 && isSeparator(path.charAt(1));
            prefix += unc ? "" + SEPARATOR + SEPARATOR : "" + SEPARATOR;
        }

        List<String> segments = new ArrayList<String>();
        int segmentStart = start;
        // i runs up to the length itself, so the segment after the last separator is added too.
        for (int i = start; i <= path.length(); i++) {
            if (i == path.length() || isSeparator(path.charAt(i))) {
                addSegment(segments, path.substring(segmentStart, i), absolute);
                segmentStart = i + 1;
            }
        }

        // A path made only of "." segments, such as "./.", gives an empty string.
        StringBuilder result = new StringBuilder(path.length());
        result.append(prefix);
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                result.append(SEPARATOR);
            }
            result.append(segments.get(i));
        }
        return result.toString();
    }

    private static void addSegment(List<String> segments, String segment, boolean absolute) {
        if (segment.length() == 0 || segment.equals(".")) {
            return;
        }
        if (segment.equals("..")) {
            int last = segments.size() - 1;
            // A ".." only cancels a real segment. With '/' as separator, "a/../../b" gives "../b",
            // while "/a/../../b" gives "/b".
            if (last >= 0 && !segments.get(last).equals("..")) {
                segments.remove(last);
            } else if (!absolute) {
                segments.add(segment);
            }
            return;
        }
        segments.add(segment);
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == SEPARATOR;
    }
}
