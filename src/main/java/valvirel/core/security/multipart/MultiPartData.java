/*
 * Accumulates one part of a multipart body as the parser feeds it lines. It holds the part's name,
 * its trimmed parameter value lines, and, for files, the filename, content type and raw bytes. The
 * kind starts as UNKNOWN, becomes PARAMETER when a non-empty name arrives and becomes FILE when a
 * non-empty filename arrives. No later name turns FILE back. The setters are package-private, so
 * only code in this package changes a part.
 */
package valvirel.core.security.multipart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

/**
 * Represents a single type of data parsed from a
 * multipart request
 */
public class MultiPartData {

    /**
     * Lines of a parameter value in arrival order; getParamValues hands out this same list.
     */
    private final List<String> paramValues;
    private MultiPartType type;
    private String name;

    private String filename;
    private String contentType;
    private byte[] fileData;

    public MultiPartData() {
        paramValues = new ArrayList<>();

        type = MultiPartType.UNKNOWN;
        name = "";

        filename = "";
        contentType = "";
        fileData = new byte[0];
    }


    /**
     * True once a name or filename has been set; the parser uses this to decide whether a boundary
     * closes this part.
     */
    public boolean isParamOrFileType() {
        return type != MultiPartType.UNKNOWN;
    }

    public boolean isFileType() {
        return type == MultiPartType.FILE;
    }

    public boolean isParamType() {
        return type == MultiPartType.PARAMETER;
    }


    public String getName() {
        return name;
    }

    void setName(final String name) {
        if ("".equals(name)) {
            return;
        }
        this.name = name;

        // Only an UNKNOWN part is promoted, so a part already marked FILE by a filename stays
        // FILE.
        if (type == MultiPartType.UNKNOWN) {
            type = MultiPartType.PARAMETER;
        }
    }


    public List<String> getParamValues() {
        return paramValues;
    }

    void addParamValue(final String paramValue) {
        // trim also drops the line's CR LF ending and any surrounding spaces.
        paramValues.add(paramValue.trim());
    }


    public String getFilename() {
        return filename;
    }

    void setFilename(final String filename) {
        if ("".equals(filename)) {
            return;
        }
        this.filename = filename;
        // Any non-empty filename makes this a file part, even if a name already made it a
        // parameter.
        type = MultiPartType.FILE;
    }


    public String getContentType() {
        return contentType;
    }

    void setContentType(final String contentType) {
        this.contentType = contentType.trim();
    }


    public byte[] getFileData() {
        // Returns the stored array itself, which the parser replaces with a longer copy for each
        // appended line.
        return fileData;
    }

    void setFileData(final byte[] fileData) {
        this.fileData = fileData;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MultiPartData that = (MultiPartData) o;
        return type == that.type &&
                ObjectsUtils.equals(paramValues, that.paramValues) &&
                ObjectsUtils.equals(name, that.name) &&
                ObjectsUtils.equals(filename, that.filename) &&
                ObjectsUtils.equals(contentType, that.contentType) &&
                Arrays.equals(fileData, that.fileData);
    }

    @Override
    public int hashCode() {
        // paramValues is left out, which stays consistent with equals because every value hashed
        // here is also compared there.
        return 31 * ObjectsUtils.hash(type, name, filename, contentType) + Arrays.hashCode(fileData);
    }

    @Override
    public String toString() {
        // fileData is omitted, so file contents never appear in the text.
        return super.toString() + ": { " +
                "type: " + type + ", " +
                "name: " + name + ", " +
                "values: " + StringUtils.join(paramValues, " ") + ", " +
                "filename: " + filename + ", " +
                "contentType: " + contentType + " " +
                "}";
    }

}
