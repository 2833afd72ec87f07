package valvirel.core.security.multipart;

/**
 * The type of a part of a multipart form
 */
enum MultiPartType {
    /**
     * PARAMETER parts collect text values; FILE parts collect raw bytes.
     */
    PARAMETER,
    FILE,
    /**
     * Default until a name or filename is seen.
     */
    UNKNOWN
}
