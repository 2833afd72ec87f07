/*
 * Chooses which TaintStore implementation the agent builds and constructs it. The static select
 * method checks conditions in a fixed order: taint module enabled, then object header tracing
 * support, then whether String, StringBuilder and StringBuffer are all char-backed or all
 * byte-backed. It returns one enum constant, and the caller then invokes that constant's
 * makeTaintStore to get the store instance. Every constant except OBJECT_HEADER logs a console
 * warning that header tracing is disabled before it builds its store.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringInternals;

/**
 * <p>
 *     Encapsulates selecting one of the known TaintStore implementations.
 * </p>
 */
/* package */ enum TaintStoreSelector {
    OBJECT_HEADER() {
        TaintStore makeTaintStore() {
            FastObjectHeaderAccess.verifyInitialization();

            // A failed fast header access initialization only produces a warning; the header-based
            // store is still returned below.
            if (! FastObjectHeaderAccess.wasInitializationSuccessful()) {
                ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS, "Fast header access FAILED");
            }

            return new ObjectHeaderTraceCacheTaintStore();
        }
    },
    /**
     * Chosen only when all three string types are char-backed, so one char-field store can serve
     * each of them.
     */
    NO_METADATA_CHAR_FIELD() {
        TaintStore makeTaintStore() {
            warningNoObjectHeaderTracing();

            return new NoMetadataCharFieldTaintStore();
        }
    },
    /**
     * The byte-backed counterpart of the char variant, chosen only when none of the three string
     * types is char-backed.
     */
    NO_METADATA_BYTE_FIELD() {
        TaintStore makeTaintStore() {
            warningNoObjectHeaderTracing();

            return new NoMetadataByteFieldTaintStore();
        }
    },
    /**
     * Reached in two ways: the taint module is disabled, or the string types mix char and byte
     * backing.
     */
    UNSUPPORTED() {
        TaintStore makeTaintStore() {
            warningNoObjectHeaderTracing();

            return new UnsupportedTaintStore();
        }
    };

    /**
     * Selects the implementation of the taint store, based on tainting configuration in the agent
     * options and hints about the host computer.
     */
    static TaintStoreSelector select(TaintingOptions options) {
        // The module check comes first, so a disabled taint module yields UNSUPPORTED even when
        // header tracing would otherwise qualify.
        if (! SecureModules.TAINT.isEnabled()) {
            return TaintStoreSelector.UNSUPPORTED;
        } else if (isObjectHeaderTracingSupported(options)) {
            return TaintStoreSelector.OBJECT_HEADER;
        } else if (StringInternals.CHAR_CODED_STRING &&
            StringInternals.CHAR_CODED_STRING_BUILDER &&
            StringInternals.CHAR_CODED_STRING_BUFFER) {
            return TaintStoreSelector.NO_METADATA_CHAR_FIELD;
        } else if ((! StringInternals.CHAR_CODED_STRING) &&
            (! StringInternals.CHAR_CODED_STRING_BUILDER) &&
            (! StringInternals.CHAR_CODED_STRING_BUFFER)) {
            // A mix of backings, for example char-backed String with byte-backed StringBuilder,
            // fails both this test and the one above and falls through to the else branch.
            return TaintStoreSelector.NO_METADATA_BYTE_FIELD;
        } else {
                                    //  A mixture of char- and byte-backed string types is not supported
            BuiltInSelfTest.TAINTING.failIfEnabled("mixed char[]/byte[] string types");
            // The self-test failure call comes first, and UNSUPPORTED is then returned as the
            // result.
            return TaintStoreSelector.UNSUPPORTED;
        }
    }

    abstract TaintStore makeTaintStore();

    private static void warningNoObjectHeaderTracing() {
        ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TRACING, "Object header tracing is DISABLED");
    }


    /**
     * Gathers the tracing and fast-access flags from the options and the host JRE info, then
     * defers to the private overload.
     */
    static boolean isObjectHeaderTracingSupported(TaintingOptions options) {
        return isObjectHeaderTracingSupported(
            options.useObjectHeaderTracing(),
            JREInfo.getHostInfo(),
            options.useFastObjectHeaderAccess(),
            options.detectFastObjectHeaderAccess());
    }

    private static boolean isObjectHeaderTracingSupported(
        boolean isTracingEnabled, JREInfo jreInfo, boolean isFastAccessEnabled, boolean isFastAccessAbletoBeDetected) {
        boolean result;
        // Example: tracing enabled on a JRE that is neither Oracle nor OpenJDK, with fast access
        // enabled but detection off, gives true && false = false. select then falls through to the
        // char/byte checks.
        if (isTracingEnabled) {
            if (jreInfo.isOracle() || jreInfo.isOpenJDK()) {
                result = true;
            } else {
                //  other vendors need fast object header access
                result = isFastAccessEnabled && isFastAccessAbletoBeDetected;
            }
        } else {
            result = false;
        }

        return result;
    }

}
