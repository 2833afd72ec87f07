package renlera.java;

/**
 * Raised when a policy source is not well formed. The message starts with "path:line:column: " so
 * the place of the fault can be read from it alone.
 */
public class InvalidArmrSyntaxError extends Error {

    /**
     * Extends Error rather than Exception, so it is unchecked and passes through parser methods
     * that have no throws clause.
     */
    private final String filePath;

    public InvalidArmrSyntaxError(String filePath, int line, int column, String message) {
        super(filePath + ":" + line + ":" + column + ": " + message);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
