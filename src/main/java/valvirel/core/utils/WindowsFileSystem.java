package valvirel.core.utils;

public class WindowsFileSystem {

    /**
     * Windows automatically replaces a filename by a shortened 8.3 file format when the filename
     * is longer than 8 characters or contains a whitespace. Ex: LongFilename(1).txt -> LONGFI~1.TXT.
     *
     * @param filepath the path to check
     * @return true if filepath contains a Windows short filename, e.g. LONGFI~1.TXT.
     * This should really be named containsWindowsShortFilenameFastCheck:
     * will return true if the filename contains some 8.3 format pattern
     * (not necessarily a Windows assigned 8.3 filename format).
     */
    public static boolean containsWindowsShortFilename(String filepath) {
        // Null, empty and blank paths are reported as containing no short name.
        if (StringUtils.isBlank(filepath)) {
            return false;
        }
        // this loop looks for a tilde character followed by a digit, checks that the digit
        // ends the path or is followed by a dot or a path separator, then checks that exactly
        // 6 non-separator characters start the path segment before the tilde.
        int lastCharIndex = filepath.length() - 1;
        // Starting at 5 makes the first search begin at index 6, the earliest a tilde can sit
        // after six characters. Example: "LONGFI~1.TXT" has its tilde at index 6.
        int indexOfTen = 5; // start after 6 characters
        // A tilde at index 0 or at the last index stops the loop, since no digit can follow the
        // last character.
        while ((indexOfTen = filepath.indexOf('~', indexOfTen + 1)) > 0 && indexOfTen < lastCharIndex) {
            int indexOfDigit = indexOfTen + 1;
            // continue re-enters the while condition, which searches again from just past this
            // tilde.
            if (!Character.isDigit(filepath.charAt(indexOfDigit))) continue;
            if (indexOfDigit == lastCharIndex) return true;
            char s = filepath.charAt(indexOfDigit + 1);
            // the digit is followed by an extension dot or a path separator
            if (!(s == '.' || isPathSeparator(s))) continue;
            // the 6 characters before the tilde begin the path or follow a path separator
            if (!(indexOfTen == 6 || isPathSeparator(filepath.charAt(indexOfTen - 7)))) continue;
            // These six checks require the six characters before the tilde to hold no separator,
            // so "a/bcdef~1" is rejected.
            if (isPathSeparator(filepath.charAt(indexOfTen - 1))) continue;
            if (isPathSeparator(filepath.charAt(indexOfTen - 2))) continue;
            if (isPathSeparator(filepath.charAt(indexOfTen - 3))) continue;
            if (isPathSeparator(filepath.charAt(indexOfTen - 4))) continue;
            if (isPathSeparator(filepath.charAt(indexOfTen - 5))) continue;
            if (isPathSeparator(filepath.charAt(indexOfTen - 6))) continue;
            return true;
        }
        return false;
    }

    private static boolean isPathSeparator(char c) {
        return c == '/' || c == '\\';
    }

}
