package valvirel.core.java.lang;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JavaLangTrampoline;
import valvirel.core.utils.ConstructorAccess;

/** provides a trampoline implementation for the java.lang package;
 * defines the system package for the trampolines package.
 */
public final class JavaLangTrampolineImpl extends JavaLangTrampoline {
    /** internal name of the trampolines package */
    private static final String TRAMPOLINES_PACKAGE = "valvirel/core/trampolines/";

    private final static ConstructorAccess newPackage = new ConstructorAccess<Package>(
            "java/lang/Package.<init>(Ljava/lang/String;Ljava/lang/String;" +
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" +
            "Ljava/lang/String;Ljava/net/URL;Ljava/lang/ClassLoader;)V");

    /**
     * Acts only for the trampolines package with no jar; every other request returns NOP so the
     * normal path goes on.
     */
    @Override
    protected Object defineSystemPackageImpl(String packageName, String jarFile) {
        if (jarFile == null && TRAMPOLINES_PACKAGE.equals(packageName)) {
            // When the Package constructor cannot be reached, null is returned rather than falling
            // back to the normal path.
            if (newPackage.isSupported()) {
                // The name is given in dotted form, and the remaining eight constructor arguments,
                // from the spec strings through the loader, are null.
                Package thePackage = (Package) newPackage.newInstance(
                        "valvirel.core.trampolines",
                        null, null, null, null, null, null, null, null);

                return new ReturnAction(thePackage);
            } else {
                return ReturnAction.RETURN_NULL;
            }
        } else {
            return Action.NOP;
        }
    }
}
