package renlera.java;

/**
 * Raised when a well formed policy source holds a rule that cannot be built, such as an unknown
 * rule kind or clause, a missing required clause or a value of the wrong form. The message starts
 * with "path:line:column: ".
 */
public class InvalidArmrAppException extends Exception {

    private final String filePath;

    public InvalidArmrAppException(String filePath, int line, int column, String message) {
        // Builds the message as path:line:column: message, for example p:3:5: message.
        super(filePath + ":" + line + ":" + column + ": " + message);
        // Kept apart so callers can read the path without parsing the message.
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
