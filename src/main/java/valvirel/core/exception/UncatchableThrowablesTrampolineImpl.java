/*
 * Unwraps an InvocationTargetException to its target. Only an UncatchableThrowable is then handed
 * to the unchecked rethrow helper, and anything else returns normally.
 */
package valvirel.core.exception;

import java.lang.reflect.InvocationTargetException;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;
import valvirel.core.utils.ThrowableUtils;

public class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline {
    @Override
    protected void evaluateImpl(Throwable t) {
        if (t instanceof InvocationTargetException) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        if (t instanceof UncatchableThrowable) {
            // re-throw this throwable as an unchecked exception
            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }
}
