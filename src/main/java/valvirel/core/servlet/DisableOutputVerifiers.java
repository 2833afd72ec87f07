/*
 * Splits a command string into three flags by substring search: "all" sets every flag, otherwise
 * each flag is set when its word appears anywhere.
 */
package valvirel.core.servlet;

public class DisableOutputVerifiers {
    final boolean isJspDisabled;
    final boolean isStreamDisabled;
    final boolean isWriterDisabled;
    
    public DisableOutputVerifiers(String command) {
        boolean allDisabled = command.contains("all");
        this.isJspDisabled = allDisabled || command.contains("jsp");
        this.isStreamDisabled = allDisabled || command.contains("stream");
        this.isWriterDisabled = allDisabled || command.contains("writer");
    }
}
