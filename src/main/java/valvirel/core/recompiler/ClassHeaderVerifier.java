package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ByteUtils;
import valvirel.core.utils.ClassName;

/**
 * Collects methods to verify class file headers and to log information about class file loading if verbose logging is enabled.
 */
public final class ClassHeaderVerifier {

    /**
     * Returns a fully configured instance of this class.
     *
     * @param verboseLoadingClassNames specify the fully qualified names (or name prefixes) of the classes for which verbose logging about their loading is enabled.
     * @return the fully configured instance.
     */
    public static ClassHeaderVerifier make(FixedOptionValue<String[]> verboseLoadingClassNames) {
        return new ClassHeaderVerifier(parseVerboseClassLoading(verboseLoadingClassNames.getValue()));
    }

    private static List<ClassName> parseVerboseClassLoading(String[] verboseLoadingClassNames) {
        // An empty option returns the shared immutable empty list.
        if (verboseLoadingClassNames.length == 0) {
            return Collections.emptyList();
        }

        List<ClassName> result = new ArrayList<>(verboseLoadingClassNames.length);
        for (String next : verboseLoadingClassNames) {
            result.add(ClassName.fromDotName(next));
        }
        return result;
    }

    private static final int JRE_MAJOR_CLASS_VERSION = JREInfo.getHostInfo().getMajorClassVersion();

    private final List<ClassName> verboseLoadingClasses;

    private ClassHeaderVerifier(List<ClassName> verboseLoadingClasses) {
        this.verboseLoadingClasses = verboseLoadingClasses;
    }

    void verifyClassHeader(
            boolean isDebug,
            String name, // optional: name of the class to perform verification for
            byte[] code, int off, int len, // class information (class file format)
            ClassToDisk classToDisk) {

        ClassName clazzName = ClassName.fromDotName(name);

        // Skips the prefix scan when no names are configured or the caller passed no name.
        if (!verboseLoadingClasses.isEmpty() && name != null) {
            logVerboseClassLoading(clazzName, code, off, len, name);
        }

        // Saved before any check, so a header that fails verification still reaches the
        // class-to-disk output.
        classToDisk.saveBeforeToDisk(clazzName, code, off, len);

        // Basic length sanity check: u4 magic, u2 minor_version, u2 major_version
        if (len < 8) {
            String classNameOrEmpty = toClassNameOrEmpty(name);
            throw classFormatErrorDuringLoading(isDebug, classNameOrEmpty, "Incompatible magic value in class file " + classNameOrEmpty, code, off, len);
        }

        // Verify u4 magic
        int magic = ByteUtils.intValue(code, off);
        // Compared as a signed int because ByteUtils.intValue returns the four bytes as an int;
        // the literal 0xCAFEBABE is an int too, so the comparison matches bit for bit.
        if (magic != 0xCAFEBABE) {
            String classNameOrEmpty = toClassNameOrEmpty(name);
            // Widened without sign so the message shows the raw header value as a non-negative
            // number instead of a negative int.
            long unsigned = magic & 0xFFFFFFFFL;
            throw classFormatErrorDuringLoading(isDebug, classNameOrEmpty, "Incompatible magic value " + unsigned + " in class file " + classNameOrEmpty, code, off, len);
        }

        off += 4;

        // Both u2 fields are big-endian; masking with 0xFF stops sign extension of bytes at or
        // above 0x80, e.g. bytes 0x00 0x34 give 52.
        int minorVersion = (code[off++] & 0xFF) << 8 | (code[off++] & 0xFF);
        int majorVersion = (code[off++] & 0xFF) << 8 | (code[off++] & 0xFF);

        if (!isValidMajorMinorVersion(majorVersion, minorVersion)) {
            throw new UnsupportedClassVersionError(toClassNameOrEmpty(name) + "Unsupported major.minor version " + majorVersion + "." + minorVersion);
        }
    }

    static void logClassLoading(String className, String name) {
        System.out.println("Oceanic debug (" + DebugOptionsAgentConfig.VERBOSE_CLASS_LOADING.getShortKey() + "): Loading '" + className + "', provided name '" + name + "'");
    }

    private void logVerboseClassLoading(ClassName className, byte[] code, int off, int len, String name) {
        for (ClassName next : verboseLoadingClasses) {
            // Plain prefix match on slash names, so one entry can match several classes and a
            // class matching several entries is logged once per entry.
            if (className.getSlashName().startsWith(next.getSlashName())) {
                logClassLoading(className.getSlashName(), name);
            }
        }
    }

    private static boolean isValidMajorMinorVersion(int majorVersion, int minorVersion) {
        // Older majors pass with any minor; the host's own major passes only with minor 0, so a
        // non-zero minor there is rejected like a newer major.
        return majorVersion < JRE_MAJOR_CLASS_VERSION || (majorVersion == JRE_MAJOR_CLASS_VERSION && minorVersion == 0);
    }

    private static String toClassNameOrEmpty(String name) {
        // The trailing ": " lets callers prepend this directly to a message; null gives an empty
        // prefix.
        return name == null ? "" : name.replace('.', '/').concat(": ");
    }

    private static ClassFormatError classFormatErrorDuringLoading(boolean isDebug, String classNameOrEmpty, String message, byte[] classFile, int off, int len) {
        return ClassReaderVerifier.classFileErrorDuringLoading(isDebug, classNameOrEmpty, new ClassFormatError(message), message, classFile, off, len);
    }
}
