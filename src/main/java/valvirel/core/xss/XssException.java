package valvirel.core.xss;

import valvirel.core.lexer.Result;
import valvirel.core.utils.ObjectsUtils;

/**
 * An exception that is thrown when the {@link Result} represents
 * an HTML mutation when verified by {@link XssBackend#verify}.
 */
public class XssException extends Exception {

    private final Result result;

    /**
     * Package-private so only XssBackend creates it; a null result is rejected.
     */
    XssException(Result result) {
        this.result = ObjectsUtils.requireNonNull(result);
    }

    /**
     * The result to use once the configuration of the matching rule is applied.
     *
     * @return the new result.
     */
    public Result getResult() {
        return result;
    }
}
