/*
 * Normalizes and joins Windows path strings. Static normalize looks for the first alternate slash,
 * doubled slash, late colon or trailing slash. If it finds one, the private overload rebuilds the
 * path and uses normalizePrefix for a drive or two-slash start. The instance method resolve joins
 * parent and child, copying each input's TaintData from the tainting service into an array that
 * runs parallel to the joined chars. That array is handed to newTaintedString together with the
 * chars.
 */
package valvirel.core.tainting.io;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringTrampoline;

public class WinNTFileSystemWithTaintPropagation {
    private final TaintingService taintingService;

    public WinNTFileSystemWithTaintPropagation(TaintingService taintingService) {
        this.taintingService = taintingService;
    }

    public static String normalize(String path) {
        int n = path.length();
        char slash = WinNTFileSystemRI.slash;
        char altSlash = WinNTFileSystemRI.altSlash;
        char prev = 0;
        for (int i = 0; i < n; i++) {
            char c = path.charAt(i);
            // An alternate slash starts the rebuild at itself, or one earlier when a platform
            // slash precedes it, so that the pair collapses into one slash.
            if (c == altSlash) return normalize(path, n, (prev == slash) ? i - 1 : i);
            // The check i > 1 leaves a leading pair of slashes alone, so a path that starts with
            // two slashes is not rebuilt for that pair alone.
            if ((c == slash) && (prev == slash) && (i > 1)) return normalize(path, n, i - 1);
            // A colon past index 1 cannot be a drive marker, so the whole path, prefix included,
            // is rebuilt from 0.
            if ((c == ':') && (i > 1)) return normalize(path, n, 0);
            prev = c;
        }
        if (prev == slash) return normalize(path, n, n - 1);
        return path;
    }

    private static String normalize(String path, int len, int off) {
        if (len == 0) return path;
        // Offsets below 3 could fall inside a drive or two-slash prefix, so they restart at 0 and
        // normalizePrefix handles the start.
        if (off < 3) off = 0;
        char slash = WinNTFileSystemRI.slash;
        int src;
        StringBuilder sb = new StringBuilder(len);
        if (off == 0) {
            src = normalizePrefix(path, len, sb);
        } else {
            src = off;
            StringBuilderTrampoline.append_String(sb, path, 0, off);
        }
        // Each run of slashes of either kind becomes one platform slash. At the end of the path
        // the run is dropped, except in the cases below that keep a root.
        while (src < len) {
            int indexOfc = src;
            char c = path.charAt(src++);
            if (WinNTFileSystemRI.isSlash(c)) {
                while ((src < len) && WinNTFileSystemRI.isSlash(path.charAt(src))) src++;
                if (src == len) {
                    int sn = sb.length();
                    // A bare drive keeps its root slash: with slash '\', "c:/" becomes "c:\".
                    if ((sn == 2) && (sb.charAt(1) == ':')) {
                        StringBuilderTrampoline.append_char(sb, slash);
                    } else {
                        // An empty builder means the path held no non-slash character, so a single
                        // slash remains. A lone leading slash written by normalizePrefix is
                        // doubled from the builder's own first char, so "//" stays a two-slash
                        // root.
                        if (sn == 0) StringBuilderTrampoline.append_char(sb, slash);
                        else if ((sn == 1) && WinNTFileSystemRI.isSlash(sb.charAt(0))) {
                            StringBuilderTrampoline.append_StringBuilder(sb, sb, 0, 1);
                        }
                    }
                    break;
                } else {
                    StringBuilderTrampoline.append_char(sb, slash);
                }
            } else {
                // Non-slash characters are appended one at a time, as one-character slices of
                // path.
                StringBuilderTrampoline.append_String(sb, path, indexOfc, indexOfc + 1);
            }
        }
        return StringBuilderTrampoline.toString(sb);
    }

    /**
     * Writes a drive prefix, or one slash for a leading slash pair, into sb and returns the index
     * where the main loop resumes. Slashes before a drive letter are dropped: "//c:x" writes "c:"
     * and resumes at 4. Otherwise the scan restarts at 0.
     */
    private static int normalizePrefix(String path, int len, StringBuilder sb) {
        char slash = WinNTFileSystemRI.slash;
        int src = 0;
        while ((src < len) && WinNTFileSystemRI.isSlash(path.charAt(src))) src++;
        if ((len - src >= 2)
                && WinNTFileSystemRI.isLetter(path.charAt(src))
                && (path.charAt(src + 1) == ':')) {
            StringBuilderTrampoline.append_String(sb, path, src, src + 2);
            src += 2;
        } else {
            src = 0;
            if ((len >= 2)
                    && WinNTFileSystemRI.isSlash(path.charAt(0))
                    && WinNTFileSystemRI.isSlash(path.charAt(1))) {
                src = 1;
                StringBuilderTrampoline.append_char(sb, slash); // one platform slash for the first of two leading slashes
            }
        }
        return src;
    }

    /**
     * Joins child onto parent with one platform slash between them, and returns either input
     * unchanged when the other is empty.
     */
    public String resolve(String parent, String child) {
        int pn = parent.length();
        if (pn == 0) return child;
        int cn = child.length();
        if (cn == 0) return parent;

        int childStart = 0;
        int parentEnd = pn;

        // A parent that is exactly a drive, such as "c:", gets no separator. So with slash '\',
        // "c:" plus "foo" gives "c:foo", and "c:" plus "\foo" keeps the child's slash and gives
        // "c:\foo".
        boolean isDirectoryRelative =
                (pn == 2)
                        && WinNTFileSystemRI.isLetter(parent.charAt(0))
                        && (parent.charAt(1) == ':');

        // Two leading slashes in child are skipped; one is skipped unless the parent is a bare
        // drive. Only a child longer than one char is examined here.
        if ((cn > 1) && (child.charAt(0) == WinNTFileSystemRI.slash)) {
            if (child.charAt(1) == WinNTFileSystemRI.slash) childStart = 2;
            else if (!isDirectoryRelative) childStart = 1;
            if (cn == childStart) { // Child consists only of leading slashes
                if (parent.charAt(pn - 1) == WinNTFileSystemRI.slash)
                    return StringTrampoline.substring(
                            parent, 0, pn - 1); // drop the parent's trailing slash
                return parent;
            }
        }

        // The parent's trailing slash is excluded, so the join never produces a doubled separator
        // at that point.
        if (parent.charAt(pn - 1) == WinNTFileSystemRI.slash) parentEnd--;

        // Example: parent "c:\dir\" and child "file" give parentEnd 6 and strlen 10. The else
        // branch adds one slot for the separator, making the 11-char "c:\dir\file".
        int strlen = parentEnd + cn - childStart;
        // Either lookup may give null, and then that input's slots stay null. The separator slot
        // inserted by the else branch is never written, so it stays null as well.
        TaintData[] parentTaintData = taintingService.getTaintData(parent);
        TaintData[] childTaintData = taintingService.getTaintData(child);

        char[] theChars;
        TaintData[] taintData;
        // No separator is added when the child still starts with a slash or the parent is a bare
        // drive.
        if ((child.charAt(childStart) == WinNTFileSystemRI.slash) || isDirectoryRelative) {
            theChars = new char[strlen];
            taintData = new TaintData[theChars.length];
            parent.getChars(0, parentEnd, theChars, 0);
            if (parentTaintData != null) System.arraycopy(parentTaintData, 0, taintData, 0, parentEnd);
            child.getChars(childStart, cn, theChars, parentEnd);
            if (childTaintData != null)
                System.arraycopy(
                        childTaintData, childStart, taintData, parentEnd, cn - childStart);
        } else {
            theChars = new char[strlen + 1];
            taintData = new TaintData[theChars.length];
            parent.getChars(0, parentEnd, theChars, 0);
            if (parentTaintData != null) System.arraycopy(parentTaintData, 0, taintData, 0, parentEnd);
            theChars[parentEnd] = WinNTFileSystemRI.slash;
            child.getChars(childStart, cn, theChars, parentEnd + 1);
            if (childTaintData != null)
                System.arraycopy(childTaintData, childStart, taintData, parentEnd + 1, cn - childStart);
        }
        return taintingService.newTaintedString(theChars, taintData);
    }
}
