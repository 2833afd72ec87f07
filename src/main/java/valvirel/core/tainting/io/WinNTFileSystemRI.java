/*
 * Shared Windows path helpers: the platform separator from the file.separator property, the
 * opposite slash, and ASCII-only tests for either slash or a drive letter.
 */
package valvirel.core.tainting.io;

class WinNTFileSystemRI {
    private WinNTFileSystemRI() {}

    /* -- Normalization and construction -- */

    protected static final char slash = System.getProperty("file.separator").charAt(0);
    protected static final char altSlash = (slash == '\\') ? '/' : '\\';

    protected static boolean isSlash(char c) {
        return (c == '\\') || (c == '/');
    }

    protected static boolean isLetter(char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }
}
