/*
 * Throws UnsupportedClassVersionError for a class file whose major version is above the host
 * JRE's, unless the class name starts with "valvirel/". make(false) returns an anonymous subclass
 * whose check does nothing.
 */
package valvirel.core.recompiler;

import valvirel.core.env.JREInfo;

public class ClassVersionVerifier {

    public static ClassVersionVerifier make(boolean verifyClassFileVersion) {
        return verifyClassFileVersion ? new ClassVersionVerifier() : new ClassVersionVerifier() {
            @Override
            void verifyClassFileVersion(String className, ClassFileInfo classFileInfo) {

            }
        };
    }

    /**
     * Read once, when this class initializes, from the host JRE description.
     */
    private static final int JRE_MAJOR_CLASS_VERSION = JREInfo.getHostInfo().getMajorClassVersion();

    void verifyClassFileVersion(final String className, final ClassFileInfo classFileInfo) {
        // classes in the valvirel package are exempt from the version check
        if (!className.startsWith("valvirel/")
                && classFileInfo.getMajorVersion() > JRE_MAJOR_CLASS_VERSION) {
            // The minor version is always reported as 0; for example, major 65 gives "Unsupported
            // major.minor version 65.0".
            throw new UnsupportedClassVersionError(className + " : Unsupported major.minor version " + classFileInfo
                    .getMajorVersion() + ".0");
        }
    }

}
