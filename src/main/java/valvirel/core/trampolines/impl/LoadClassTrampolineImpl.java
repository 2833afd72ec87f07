package valvirel.core.trampolines.impl;

import valvirel.core.env.TrampolineLoader;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * Answers loadClass requests for the trampoline package with the classes the bootstrap loader
 * holds, whichever loader is asked.
 */
public class LoadClassTrampolineImpl extends LoadClassTrampoline {

    /**
     * Dotted form of the trampoline package, with the trailing dot.
     */
    private static final String TRAMPOLINES_PREFIX = TrampolineLoader.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('/', '.') + '.';

    @Override
    protected Class<?> loadClassImpl(final String name) {
        // Only classes directly in the package are defined by the bootstrap loader; names in
        // subpackages, such as this class, are left to the loader.
        if (!name.startsWith(TRAMPOLINES_PREFIX) || name.indexOf('.', TRAMPOLINES_PREFIX.length()) >= 0) {
            return null;
        }
        try {
            // initialize is false, so no static initializer runs during the lookup. A null loader
            // means the bootstrap loader.
            return Class.forName(name, false, null);
        } catch (ClassNotFoundException notInjected) {
            // The class is not in the bootstrap loader, so null hands the name back to the asking
            // loader.
            return null;
        }
    }
}
