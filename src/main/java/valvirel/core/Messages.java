/*
 * Builds the texts of console lines, events and exceptions by plain string concatenation: each
 * static method takes the values to show and returns one finished sentence or fragment. Nested
 * holder classes group the texts of the zip source, rule metadata extensions, DNS, file system,
 * HTTP, the policy directory, rule validation, SQL and XML checks. No method keeps state or has
 * side effects, so the order of calls never matters. Arguments typed as Object are turned into
 * text by concatenation, so a null argument shows as the word null.
 */
package valvirel.core;

/**
 * Texts shown on the console, written to events or carried by exceptions. Each one names what went
 * wrong together with the values involved.
 */
public final class Messages {

    private Messages() {
    }

    /**
     * The unknown field name follows the colon as given; for example, field value yields "...
     * unknown String field: value".
     */
    public static String allocUtf16StringsIsNotSupported(String field) {
        return "Allocation of UTF16 strings is not supported, unknown String field: " + field;
    }

    /**
     * The path is quoted and the reason follows the colon unchanged, so the reason should be a
     * complete phrase.
     */
    public static String classPatchesNotLoaded(String path, String reason) {
        return "Class patches of '" + path + "' could not be loaded: " + reason;
    }

    /**
     * For example, short key debug yields "[debug] "; the trailing space separates the prefix from
     * the text that follows it.
     */
    public static String debugPrefix(String optionShortKey) {
        return "[" + optionShortKey + "] ";
    }

    public static String deprecatedFlag(String key, String value) {
        return "Agent option '" + key + "' with value '" + value + "' is deprecated";
    }

    /**
     * Only the key is shown, not the quoted value itself.
     */
    public static String doubleQuotedFlag(String key) {
        return "The value of agent option '" + key + "' is enclosed in double quotes";
    }

    /**
     * Example: threshold 50 and timeout 60000 give "Event threshold of 50 events reached, further
     * events of this rule are not sent for 60000 ms".
     */
    public static String eventThresholdReached(int threshold, long timeoutMillis) {
        return "Event threshold of " + threshold + " events reached, further events of this rule are not sent for "
                + timeoutMillis + " ms";
    }

    /**
     * The module name is quoted, the full property name of the option is not.
     */
    public static String invalidModule(String moduleName, String optionKeyFullPropertyName) {
        return "Invalid module name '" + moduleName + "' in " + optionKeyFullPropertyName + " is ignored";
    }

    /**
     * One text covers both a missing and an unreadable file; the path comes first in the sentence
     * although it is the second parameter.
     */
    public static String localRulesFileInvalid(String optionFullPropertyName, String absolutePath) {
        return "Rules file '" + absolutePath + "' set by " + optionFullPropertyName + " does not exist or cannot be read";
    }

    /**
     * The reason follows the colon, after the statement that file and syslog logging is disabled.
     */
    public static String loggingPropertiesAreInvalid(String reason) {
        return "Security event logging properties are invalid, file and syslog logging is disabled: " + reason;
    }

    /**
     * Title Options yields "---- Options ----", four dashes and a space on each side.
     */
    public static String optionsTableFullTitle(String title) {
        return "---- " + title + " ----";
    }

    public static String rapidPatchCompressionError(String rapidPatchClassName) {
        return "Rapid patch body of class " + rapidPatchClassName + " is not gzip compressed";
    }

    /**
     * Unlike rapidPatchCompressionError, this text gives no cause beyond the class name.
     */
    public static String rapidPatchExtractionFailure(String rapidPatchClassName) {
        return "Rapid patch of class " + rapidPatchClassName + " could not be extracted";
    }

    /**
     * Starts in lower case with no subject, as do unsupportedArmrVersion, unsupportedRuleType,
     * Http.invalidUri and Http.unsupportedActionType, so the caller can place it after other text.
     */
    public static String ruleNotSupported() {
        return "rule is not supported by this agent";
    }

    public static String rulesFileFromDirInvalid(String flag, String absoluteFilePath) {
        return "Rules file '" + absoluteFilePath + "' in the directory set by " + flag + " cannot be read";
    }

    public static String servletApiMisconfiguration(String namespacePrefix, String apiClassName) {
        return "Servlet API misconfiguration: the agent is set for the '" + namespacePrefix
                + "' servlet API but the application uses " + apiClassName;
    }

    public static String unrecognizedFlag(String key, String value) {
        return "Unrecognized agent option '" + key + "' with value '" + value + "' is ignored";
    }

    /**
     * The version is concatenated as an Object; for example, 2 yields "required ARMR version 2 is
     * not supported".
     */
    public static String unsupportedArmrVersion(Object requiredVersion) {
        return "required ARMR version " + requiredVersion + " is not supported";
    }

    /**
     * Runtime name and version are joined by one space, and the sentence ends by saying that the
     * system compiler is used instead.
     */
    public static String unsupportedByArmr(String runtimeName, String runtimeVersion) {
        return "ARMR code blocks have no bundled compiler for " + runtimeName + " " + runtimeVersion
                + ", the system compiler is used";
    }

    public static String unsupportedJavaVersion(String specVersion) {
        return "Java version " + specVersion + " is not supported";
    }

    /**
     * The rule type is concatenated as an Object, so its own string form decides what is shown.
     */
    public static String unsupportedRuleType(Object ruleType) {
        return "rule type " + ruleType + " is not supported";
    }

    /**
     * Texts about the ARMR zip source. canNotBeOpened and hasFormatError end with a colon and a
     * space so that the caller can append the cause; the other texts are complete sentences.
     */
    public static final class ArmrZip {
        /**
         * Held as a constant because the empty path has nothing to show.
         */
        public static final String SHOULD_NOT_BE_EMPTY_STRING = "ARMR zip file path should not be an empty string";

        private ArmrZip() {
        }

        public static String canNotBeOpened(String path) {
            return "ARMR zip file " + path + " cannot be opened: ";
        }

        public static String doesNotExist(String path) {
            return "ARMR zip file " + path + " does not exist";
        }

        public static String hasFormatError(String path) {
            return "ARMR zip file " + path + " has a format error: ";
        }

        public static String isEmpty(String path) {
            return "ARMR zip file " + path + " is empty";
        }

        public static String isNotAbsolute(String path) {
            return "ARMR zip file path " + path + " should be absolute";
        }

        public static String isNotAccessible(String path) {
            return "ARMR zip file " + path + " cannot be read";
        }

        /**
         * Names only the entry, not the zip file it was found in.
         */
        public static String unexpectedFile(String entryName) {
            return "Unexpected entry " + entryName + " in ARMR zip file is ignored";
        }
    }

    /**
     * Texts about rule metadata extensions, each naming the key or value that was dropped or
     * changed.
     */
    public static final class Cef {
        private Cef() {
        }

        public static String extensionAlreadySpecified(String key) {
            return "Rule metadata extension '" + key + "' is already specified, the value is ignored";
        }

        /**
         * Takes the value rather than the key, since an empty key would show nothing.
         */
        public static String extensionOmmited(String value) {
            return "Rule metadata extension with value '" + value + "' is omitted, its key is empty";
        }

        public static String extensionReserved(String key) {
            return "Rule metadata extension '" + key + "' is reserved, the value is ignored";
        }

        /**
         * Both keys are quoted, the key as given first and the written key second.
         */
        public static String extensionSanitized(String originalKey, String sanitizedKey) {
            return "Rule metadata extension '" + originalKey + "' is written as '" + sanitizedKey + "'";
        }
    }

    public static final class Dns {
        private Dns() {
        }

        /**
         * A noun phrase without a verb; host localhost yields "DNS lookup of localhost".
         */
        public static String lookupOf(String host) {
            return "DNS lookup of " + host;
        }
    }

    public static final class Filesystem {
        private Filesystem() {
        }

        /**
         * String.valueOf turns a null operation into "null", and the text is lower-cased, so an
         * operation whose text is READ yields "File system read operation".
         */
        public static String operation(Object operation) {
            return "File system " + String.valueOf(operation).toLowerCase() + " operation";
        }
    }

    public static final class Http {
        private Http() {
        }

        /**
         * Starts in lower case like Messages.ruleNotSupported, with the uri quoted.
         */
        public static String invalidUri(String uri) {
            return "invalid uri '" + uri + "'";
        }

        public static String openRedirectTo(String location) {
            return "Open redirect to " + location;
        }

        public static String unsupportedActionType(Object actionType) {
            return "action type " + actionType + " is not supported";
        }
    }

    /**
     * Texts for checks on the policy directory path: empty, missing, not a directory, unreadable,
     * hidden or relative, plus a file inside it that is skipped.
     */
    public static final class PolicyDir {
        public static final String SHOULD_NOT_BE_EMPTY_STRING = "Policy directory path should not be an empty string";

        private PolicyDir() {
        }

        public static String directoryDoesNotExist(String path) {
            return "Policy directory " + path + " does not exist";
        }

        public static String directoryIsInvalid(String path) {
            return "Policy directory " + path + " is not a directory";
        }

        public static String directoryIsNotAccessible(String path) {
            return "Policy directory " + path + " cannot be read";
        }

        public static String directoryShouldNotBeHidded(String path) {
            return "Policy directory " + path + " should not be hidden";
        }

        public static String directoryShouldNotBeRelative(String path) {
            return "Policy directory path " + path + " should be absolute";
        }

        public static String unexpectedFile(String entryName) {
            return "Unexpected file " + entryName + " in policy directory is ignored";
        }
    }

    /**
     * Texts of rule validation; every duplicate text begins with "Rule duplicate" except
     * duplicateParameter, which begins with "Duplicate path".
     */
    public static final class RulesValidation {
        private RulesValidation() {
        }

        public static String cidrIsNotSupported(String operation) {
            return "CIDR notation is not supported for socket operation " + operation;
        }

        public static String duplicateDeserialRule(String key) {
            return "Rule duplicate, attempt to add second marshal " + key + " rule";
        }

        public static String duplicateHeaderRule(String headerName) {
            return "Rule duplicate, attempt to set header " + headerName + " twice";
        }

        /**
         * The rule name is an Object and shows through its string form, followed by the uri.
         */
        public static String duplicateInjectionRule(Object ruleName, String uri) {
            return "Rule duplicate, attempt to add second " + ruleName + " rule for uri " + uri;
        }

        public static String duplicateOpenRedirectRule(String host) {
            return "Rule duplicate, attempt to add second open redirect rule for host " + host;
        }

        public static String duplicateParameter(String path) {
            return "Duplicate path " + path + " in CSRF configuration";
        }

        public static String duplicatePathTraversal(String traversalType) {
            return "Rule duplicate, attempt to add second " + traversalType + " path traversal rule";
        }

        /**
         * Parameters come as uri then rule name, but the rule name comes first in the text, giving
         * the same sentence as duplicateInjectionRule.
         */
        public static String duplicateXssHtmlRule(String uri, String ruleName) {
            return "Rule duplicate, attempt to add second " + ruleName + " rule for uri " + uri;
        }

        public static String fqdnIsNotSupported(String operation) {
            return "Host names are not supported for socket operation " + operation;
        }

        /**
         * The expected forms are spelled out after the host so the reader can see what was
         * rejected.
         */
        public static String httpCsrfInvalidHost(String host) {
            return "Invalid host " + host + " in HTTP CSRF rule, expected an IPv4 address or a domain with an optional port";
        }

        public static String httpCsrfInvalidPath(String path) {
            return "Invalid use of wildcards in HTTP CSRF rule path " + path;
        }

        public static String illegalUseOfWildcards(String path) {
            return "Invalid use of wildcards in path " + path;
        }

        public static String invalidCharactersInCsrfTokenName(String tokenName) {
            return "CSRF token name " + tokenName + " contains characters that are not URL safe";
        }

        /**
         * Example: token t with bounds 2 and 10 yields "CSRF token name t should have between 2
         * and 10 characters".
         */
        public static String invalidCsrfTokenNameLength(String tokenName, int min, int max) {
            return "CSRF token name " + tokenName + " should have between " + min + " and " + max + " characters";
        }

        public static String invalidDnsLookupHostname(String hostname) {
            return "Invalid host name " + hostname + " in DNS rule";
        }

        public static String invalidUriPath(String path) {
            return "Invalid uri path " + path;
        }

        public static String unknownHttpInjectionType(Object injectionType) {
            return "Unknown HTTP injection type " + injectionType;
        }

        public static String unsupportedCsrfMethod(Object method) {
            return "Unsupported CSRF method " + method;
        }

        public static String unsupportedCsrfOption(Object option) {
            return "Unsupported CSRF option " + option;
        }

        public static String unsupportedCsrfOptionTokenType(String tokenType) {
            return "Unsupported CSRF token type " + tokenType;
        }

        public static String unsupportedSocketRuleType(Object type) {
            return "Unsupported socket rule type " + type;
        }

        public static String vendorNotSupported(Object vendorName) {
            return "Database vendor " + vendorName + " is not supported";
        }
    }

    /**
     * Texts about SQL checks when a database vendor is unknown or has no syntax verifier.
     */
    public static final class Sqli {
        private Sqli() {
        }

        /**
         * The product name is quoted as reported; the text also says that queries of this database
         * are not verified.
         */
        public static String getUnknownDatabaseVendorLogMessage(String productName) {
            return "Unknown database vendor '" + productName + "', queries of this database are not verified";
        }

        public static String noSyntaxVerifier(Object vendor) {
            return "No SQL syntax verifier for database vendor " + vendor;
        }
    }

    /**
     * Texts about XML entity checks. Limits arrive as strings while counts and lengths are longs,
     * so a limit is shown exactly as the caller formatted it.
     */
    public static final class Xxe {
        private Xxe() {
        }

        public static String bodyReferenceLimit(long count, String limit) {
            return "XML body has " + count + " entity references, the limit is " + limit;
        }

        /**
         * Example: entity e, length 5000 and limit 1000 yield "XML entity e expands to 5000
         * characters, the limit is 1000".
         */
        public static String referenceExpansionLimit(String entity, long length, String limit) {
            return "XML entity " + entity + " expands to " + length + " characters, the limit is " + limit;
        }

        public static String referenceLimit(String entity, long count, String limit) {
            return "XML entity " + entity + " has " + count + " references, the limit is " + limit;
        }

        public static String xmlHasCircularReference(String entity) {
            return "XML entity " + entity + " has a circular reference";
        }

        public static String xmlIsUsingExternalSource(String source) {
            return "XML is using the external source " + source;
        }
    }
}
