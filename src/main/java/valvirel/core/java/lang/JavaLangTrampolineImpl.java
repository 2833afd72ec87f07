package valvirel.core.java.lang;

import java.io.File;

import valvirel.core.armr.library.LibraryLoadingBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JavaLangTrampoline;
import valvirel.core.utils.ConstructorAccess;

/** provides a trampoline implementation for the java.lang package;
 * defines the system package for the trampolines package and
 * checks native library loads against the library rules.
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

    /**
     * Refuses a library that the library rules do not allow; a relative path is left to the JDK,
     * which refuses it itself.
     */
    @Override
    protected Object load0Impl(String filename) {
        if (new File(filename).isAbsolute() && !LibraryLoadingBackend.isLibraryLoadAllowed(filename)) {
            throw new UnsatisfiedLinkError("Can't load library: " + filename);
        }
        return Action.NOP;
    }

    /**
     * Checks the file that the JDK will load: the mapped name in the first directory, on the boot
     * library path and then on java.library.path, that holds it. A name with a separator, or one
     * not found, is left to the JDK, which refuses it itself.
     */
    @Override
    protected Object loadLibrary0Impl(String libname) {
        if (libname.indexOf(File.separatorChar) == -1) {
            String paths = System.getProperty("sun.boot.library.path") + File.pathSeparator + System.getProperty("java.library.path");
            for (String dir : paths.split(File.pathSeparator)) {
                File file = new File(dir.isEmpty() ? "." : dir, System.mapLibraryName(libname));
                if (file.exists()) {
                    return load0Impl(file.getAbsolutePath());
                }
            }
        }
        return Action.NOP;
    }
}
