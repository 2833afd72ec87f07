/*
 * Normalizes a Unix path by collapsing each run of '/' into one and dropping trailing '/', with an
 * all-slash path becoming "/". The public method returns its input unchanged unless it finds a
 * doubled or trailing slash, and then the private overload rebuilds the path.
 */
package valvirel.core.tainting.io;

import valvirel.core.trampolines.StringBuilderTrampoline;

public class UnixFileSystemWithTaintPropagation {
    private UnixFileSystemWithTaintPropagation() {
    }

    public static String normalize(String pathname) {
        int n = pathname.length();
        char prevChar = 0;
        for (int i = 0; i < n; i++) {
            char c = pathname.charAt(i);
            if ((prevChar == '/') && (c == '/')) return normalize(pathname, n, i - 1);
            prevChar = c;
        }
        if (prevChar == '/') return normalize(pathname, n, n - 1);
        return pathname;
    }

    /**
     * The text before off is copied as is; off is the first slash of the first doubled pair, or
     * the last index. For example, "a//b/" gives off 1 and n 4 after trimming, and yields "a/b".
     */
    private static String normalize(String path, int len, int off) {
        if (len == 0) return path;
        int n = len;
        while ((n > 0) && (path.charAt(n - 1) == '/')) n--;
        if (n == 0) return "/";
        StringBuilder sb = new StringBuilder(path.length());
        if (off > 0) {
            StringBuilderTrampoline.append_String(sb, path, 0, off);
        }
        char prevChar = 0;
        for (int i = off; i < n; i++) {
            char c = path.charAt(i);
            if ((prevChar == '/') && (c == '/')) continue;
            StringBuilderTrampoline.append_String(sb, path, i, i + 1);
            prevChar = c;
        }
        return StringBuilderTrampoline.toString(sb);
    }
}
