/*
 * Turns a multipart body, fed one line of bytes at a time, into a sequence of MultiPartData parts.
 * Each call decodes the line as UTF-8 and does one of four things: it skips a bare CR LF or a
 * boundary, reads a Content-Disposition or Content-Type header into the current part, adds the
 * line to a parameter's values, or appends its raw bytes to a file's data. Callers must keep the
 * returned object, because a boundary after a named part yields a fresh MultiPartData and the old
 * one is then complete. Body lines reaching a part that has no name or filename yet are dropped.
 */
package valvirel.core.security.multipart;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;

/**
 * Parses replicated multipart requests to find
 * taint-able data
 */
public class MultiPartDataParser {

    /**
     * A boundary is a trimmed line of one or more dashes followed by one or more ASCII letters or
     * digits, such as --abc123; the closing form adds a trailing --, as in --abc123--.
     */
    private static final Pattern START_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+$");
    private static final Pattern END_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+(--)$");

    /**
     * A line equal to exactly this is the blank separator between headers and body and is skipped.
     */
    private static final String RETURN = "\r\n";
    private static final String PARAM_NAME = "name=";
    private static final String FILE_NAME = "filename=";
    private static final String CONTENT_DISPOSITION = "Content-Disposition: ";
    private static final String CONTENT_TYPE = "Content-Type: ";


    /**
     * Attempt to parse the specified lineBytes
     * into the specified mpd
     *
     * @param mpd       partially-parsed data
     * @param lineBytes current line
     * @return an updated mpd
     */
    public static MultiPartData parse(final MultiPartData mpd, final byte[] lineBytes) {
        if (lineBytes == null) {
            return mpd;
        }

        try {
            final String line = new String(lineBytes, "UTF-8");


            // Skip empty lines and
            // Start & end boundaries
            if (RETURN.equals(line) || isBoundaryStartOrEnd(line)) {

                // If we find a boundary, and we've accumulated
                // any data, then start a new MultiPartData
                if (isBoundaryStartOrEnd(line)
                        && mpd.isParamOrFileType()) {
                    // A boundary reached while the part is still UNKNOWN returns the same object,
                    // so the opening boundary of a body creates no empty part.
                    return new MultiPartData();
                }

                return mpd;
            }

            // Parse Content-Disposition headers
            if (isContentDisposition(line)) {
                // The name is set before the filename, so a file part passes through PARAMETER to
                // FILE; each setter ignores the empty string returned when the header lacks that
                // attribute.
                mpd.setName(getParamName(line));
                mpd.setFilename(getFileName(line));
                return mpd;
            }

            // Parse Content-Type headers
            if (isContentType(line)) {
                // Headers are checked before values, so any line starting with this prefix, in any
                // case, sets the content type even inside a part's body.
                mpd.setContentType(getContentType(line));
                return mpd;
            }

            // Assume that the current line is a single
            // parameter value (or part of a multi-line
            // parameter value)
            if (mpd.isParamType()) {
                // Each line becomes its own trimmed entry, so a multi-line value arrives as
                // several entries.
                mpd.addParamValue(line);
                return mpd;
            }


            // Otherwise assume that the current line is part
            // of a file
            if (mpd.isFileType()) {
                final byte[] data = mpd.getFileData();
                // The raw bytes are used rather than the decoded string, so line endings and
                // non-UTF-8 bytes are kept; each line costs a full copy of the data so far.
                final byte[] copy = new byte[data.length + lineBytes.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                System.arraycopy(lineBytes, 0, copy, data.length, lineBytes.length);
                mpd.setFileData(copy);
            }


        }
        catch (UnsupportedEncodingException ex) {
            BuiltInSelfTest.SERVLET.failIfEnabled(ex);
        }
        return mpd;
    }

    private static boolean isBoundaryStartOrEnd(final String line) {
        return isBoundaryStart(line)
                || isBoundaryEnd(line);
    }

    private static boolean isBoundaryStart(final String line) {
        final String text = line.trim();
        if (StringUtils.isBlank(text)) {
            return false;
        }

        return START_BOUNDARY.matcher(text).matches();
    }

    private static boolean isBoundaryEnd(final String line) {
        final String text = line.trim();
        if (StringUtils.isBlank(text)) {
            return false;
        }

        return END_BOUNDARY.matcher(text).matches();
    }

    private static boolean isContentType(final String line) {
        if (StringUtils.isBlank(line)) {
            return false;
        }

        if (CONTENT_TYPE.length() > line.length()) {
            return false;
        }

        // The prefix match ignores case but needs the line to begin with the header, with no
        // leading whitespace.
        return line.toUpperCase().startsWith(CONTENT_TYPE.toUpperCase());
    }


    private static boolean isContentDisposition(final String line) {
        return !notContentDisposition(line);
    }

    private static boolean notContentDisposition(final String line) {
        if (StringUtils.isBlank(line)) {
            return true;
        }

        if (CONTENT_DISPOSITION.length() > line.length()) {
            return true;
        }

        return !line.toUpperCase().startsWith(CONTENT_DISPOSITION.toUpperCase());
    }

    @SuppressWarnings("SameParameterValue")
    private static String getParamName(final String line) {
        if (notContentDisposition(line)) {
            return "";
        }

        // Remove the Content-Disposition from the line
        final String dispositionValue = removeContentDisposition(line);


        // Determine the param name, avoiding filename
        final int paramIdx = dispositionValue.indexOf(PARAM_NAME);

        if (paramIdx < 0) {
            return "";
        }


        final int fileIdx = dispositionValue.indexOf(FILE_NAME);
        int namePos = paramIdx;


        // indexOf finds the first name=, which is the tail of filename= when filename comes first;
        // that case shows as filename= starting four characters earlier, and the search moves on.
        // Example: in form-data; filename="a.txt"; name="f" the first hit is inside filename=, and
        // the second gives f.
        if (fileIdx == (namePos - "file".length())) {
            namePos = dispositionValue.indexOf(PARAM_NAME, namePos + 1);
            if (namePos == -1) {
                return "";
            }
        }


        final int quoteStartPos = namePos + PARAM_NAME.length();
        final int quoteEndPos = findClosingQuote(dispositionValue, quoteStartPos);
        if (quoteEndPos <= quoteStartPos) {
            return unquotedValue(dispositionValue, quoteStartPos);
        }

        // Skips the opening quote and stops before the closing one, so name="f" yields f.
        return dispositionValue.substring(quoteStartPos + 1, quoteEndPos);
    }


    @SuppressWarnings("SameParameterValue")
    private static String getFileName(final String line) {
        if (notContentDisposition(line)) {
            return "";
        }

        // Searched in the full untrimmed line and matched case-sensitively, unlike the header
        // prefix.
        final int namePos = line.indexOf(FILE_NAME);

        if (namePos < 0) {
            return "";
        }


        final int quoteStartPos = namePos + FILE_NAME.length();
        final int quoteEndPos = findClosingQuote(line, quoteStartPos);
        if (quoteEndPos <= quoteStartPos) {
            return unquotedValue(line, quoteStartPos);
        }

        return line.substring(quoteStartPos + 1, quoteEndPos);
    }

    @SuppressWarnings("SameParameterValue")
    private static String getContentType(final String line) {
        if (!isContentType(line)) {
            return "";
        }

        final int typePos = line.toUpperCase().indexOf(CONTENT_TYPE.toUpperCase());

        if (typePos < 0) {
            return "";
        }

        final int quoteStartPos = typePos + CONTENT_TYPE.length();
        final int quoteEndPos = line.length();

        // Everything after the prefix is taken, including any ; parameters and the CR LF, which
        // setContentType then trims off.
        return line.substring(quoteStartPos, quoteEndPos);
    }


    private static String removeContentDisposition(final String line) {
        if (notContentDisposition(line)) {
            return "";
        }

        // Cutting the prefix length off the trimmed line leaves the attribute list, for example
        // form-data; name="f".
        return line.trim().substring(CONTENT_DISPOSITION.length());
    }

    /**
     * An unquoted value runs up to the next ';' or the end of the line.
     */
    private static String unquotedValue(final String line, final int start) {
        final int end = line.indexOf(';', start);
        // Example: name=foo; filename=x gives foo, and a value ending the line loses its CR LF
        // through trim.
        return line.substring(start, end < 0 ? line.length() : end).trim();
    }

    /**
     * Returns the index of the closing quote, or openQuoteIdx when the value is unquoted or
     * unterminated, which callers then read as an unquoted value.
     */
    private static int findClosingQuote(final String line, final int openQuoteIdx) {
        if (openQuoteIdx + 1 >= line.length()) {
            return openQuoteIdx;
        }
        final char quote = line.charAt(openQuoteIdx);

        if (!isQuote(quote)) {
            return openQuoteIdx;
        }


        int currPos = openQuoteIdx + 1;
        char curr = line.charAt(currPos);

        // A closing quote must match the opening character and pass isValidQuote; other quotes
        // stay part of the value. Example: for "a"b"; the quote before b is skipped and the one
        // before ; closes, giving a"b.
        while (!(curr == quote && (isValidQuote(line, currPos)))) {
            if (currPos >= line.length() - 1) {
                break;
            }

            curr = line.charAt(++currPos);
        }

        // Reached only when the scan ran to the end without meeting the quote character, so the
        // caller falls back to reading an unquoted value.
        if (curr != quote) {
            return openQuoteIdx;
        }

        return currPos;
    }

    private static boolean isValidQuote(final String line, final int currPos) {
        if (currPos == line.length() - 1) {
            return isQuote(line.charAt(currPos));
        } else if (currPos >= line.length()) {
            return false;
        }

        final char next = line.charAt(currPos + 1);

        // Apart from the last character, a quote closes only when a space, ;, CR or LF follows it.
        return isSeparator(next)
                || next == '\r'
                || next == '\n';
    }


    private static boolean isSeparator(final char next) {
        return next == ' '
                || next == ';';
    }

    private static boolean isQuote(final char quote) {
        return quote == '\''
                || quote == '"';
    }

}
