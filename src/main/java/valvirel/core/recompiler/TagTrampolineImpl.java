/*
 * Serves the trampoline's tag lookups through TagAccessor.getTag, which yields null for a null
 * object.
 */
package valvirel.core.recompiler;

import valvirel.core.trampolines.TagTrampoline;

public final class TagTrampolineImpl extends TagTrampoline {

    @Override
    protected Object getTagImpl(final Object object) {
        return TagAccessor.getTag(object);
    }

}
