/*
 * Turns one parsed app tree into an app object holding one rule object per parsed rule, throwing
 * InvalidArmrAppException with the file path, line and column of the first bad element it meets.
 * bindApp builds the app and hands each parsed rule to a fresh RuleBinding. RuleBinding groups the
 * rule's clauses by name and checks them against the per-kind table CLAUSES, then branches on the
 * kind to a builder for that kind. Builders read clause arguments through Args, which splits
 * unnamed from named arguments and checks their counts and names. Small helpers such as word,
 * string, integer, bool and strings convert single values and fail on the wrong kind, so a builder
 * only sees values that passed these checks.
 */
package renlera.java.parser;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.api.patch.ArmrPatchType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.socket.ArmrAddress;
import renlera.impl.apiprotect.ArmrApiFilterImpl;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrCodeImpl;
import renlera.impl.core.ArmrMetadataImpl;
import renlera.impl.core.ArmrSeverityImpl;
import renlera.impl.dns.ArmrDnsImpl;
import renlera.impl.filesystem.ArmrFileSystemImpl;
import renlera.impl.http.ArmrHttpCsrfConfigurationImpl;
import renlera.impl.http.ArmrHttpImpl;
import renlera.impl.http.ArmrHttpInputValidationImpl;
import renlera.impl.http.ArmrHttpMethodMatcherImpl;
import renlera.impl.http.ArmrHttpOpenRedirectConfigurationImpl;
import renlera.impl.http.ArmrHttpXssConfigurationImpl;
import renlera.impl.library.ArmrLibraryImpl;
import renlera.impl.marshal.ArmrMarshalImpl;
import renlera.impl.marshal.ExternalXmlEntityConfigImpl;
import renlera.impl.patch.ArmrFunctionImpl;
import renlera.impl.patch.ArmrLocationImpl;
import renlera.impl.patch.ArmrPatchImpl;
import renlera.impl.process.ArmrProcessImpl;
import renlera.impl.rapidpatch.RapidPatchClassImpl;
import renlera.impl.rapidpatch.RapidPatchImpl;
import renlera.impl.sanitization.ArmrIgnoreImpl;
import renlera.impl.sanitization.ArmrSanitizationImpl;
import renlera.impl.socket.ArmrAddressImpl;
import renlera.impl.socket.ArmrCidrImpl;
import renlera.impl.socket.ArmrIpAddressImpl;
import renlera.impl.socket.ArmrSocketImpl;
import renlera.impl.socket.ArmrSocketOperationImpl;
import renlera.impl.sql.ArmrSqlImpl;
import renlera.impl.sql.ArmrSqlInjectionTypeImpl;
import renlera.impl.sql.ArmrVendorImpl;
import renlera.impl.values.ArmrNamedValueImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.InvalidArmrAppException;
import renlera.java.parser.ArmrParser.Arg;
import renlera.java.parser.ArmrParser.Clause;
import renlera.java.parser.ArmrParser.Kind;
import renlera.java.parser.ArmrParser.Rule;
import renlera.java.parser.ArmrParser.Value;
import valvirel.core.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Builds the rule objects of parsed apps. Besides the shape of every clause it refuses the values
 * the rule storages would fail on while the policy is applied, so such a rule is reported with its
 * file and line instead of aborting the whole policy. Checks the storages already report on their
 * own (duplicates, the supported language versions, the stacktrace value) are left to them.
 */
final class ArmrRuleBinder {

    /**
     * Default for port bounds that are not written and for absent entity limits.
     */
    private static final ArmrInteger ZERO = ArmrPrimitives.newArmrInteger(0);
    /**
     * Used for an app without a version and as the default action message.
     */
    private static final ArmrString NO_TEXT = ArmrPrimitives.newArmrString("");
    private static final ArmrSeverityImpl UNKNOWN_SEVERITY = new ArmrSeverityImpl("Unknown");

    /**
     * When this is the only allowed name passed to Args, the clause takes named arguments of any
     * name, as metadata, action and set-headers do.
     */
    private static final String ANY_NAME = "*";
    /**
     * These clause names become ArmrActionType constants in action() by upper-casing, so "protect"
     * must match PROTECT.
     */
    private static final String[] ACTIONS = { "allow", "detect", "protect" };
    /**
     * Clauses that every rule kind accepts.
     */
    private static final String[] COMMON = { "os", "metadata" };
    /**
     * Maps a rule kind to every clause name it accepts; bind() rejects a kind missing from this
     * map and any clause missing from its list.
     */
    private static final Map<String, List<String>> CLAUSES = new HashMap<>();

    static {
        // The boolean says whether the action clauses are accepted; patch and rapidpatch pass
        // false, so an allow, detect or protect clause there fails as an unknown clause. For
        // example sql accepts vendor, injection, input, os, metadata, allow, detect and protect.
        clauses("sql", true, "vendor", "injection", "input");
        clauses("http", true, "uri", "input-validation", "xss", "csrf", "open-redirect", "set-headers",
                "session-fixation", "response-header-injection", "input");
        clauses("filesystem", true, "read", "write", "traversal", "input", "api");
        clauses("socket", true, "accept", "connect", "bind", "input", "api");
        clauses("dns", true, "lookup", "input", "api");
        clauses("marshal", true, "deserialize", "external-xml-entity");
        clauses("process", true, "exec", "input", "api");
        clauses("library", true, "load");
        clauses("sanitization", true, "uri", "ignore", "undetermined");
        clauses("patch", false, "function", "location", "code");
        clauses("rapidpatch", false, "class");
    }

    /**
     * Order in the list has no effect, since it is only ever searched with contains.
     */
    private static void clauses(String kind, boolean withAction, String... names) {
        List<String> all = new ArrayList<>(Arrays.asList(names));
        all.addAll(Arrays.asList(COMMON));
        if (withAction) {
            all.addAll(Arrays.asList(ACTIONS));
        }
        CLAUSES.put(kind, all);
    }

    /**
     * The words allowed in an os clause, compared case-sensitively by word().
     */
    private static final List<String> OS_NAMES = Arrays.asList("any", "aix", "linux", "solaris", "windows");
    /**
     * Compared after lower-casing, so "High" and "high" both pass; the severity keeps the text as
     * written.
     */
    private static final List<String> SEVERITY_LABELS = Arrays.asList("unknown", "low", "medium", "high", "very-high");
    /**
     * Location kinds whose target must be a method signature; read, write and their variants need
     * a field signature instead.
     */
    private static final List<String> METHOD_LOCATIONS = Arrays.asList("call", "callsite", "callreturn");
    /**
     * Keyed by the lower-cased vendor name; the key set is also the set of known vendors, and the
     * value lists the option words allowed after the vendor.
     */
    private static final Map<String, List<String>> VENDOR_OPTIONS = new HashMap<>();

    static {
        // One empty list is shared by the vendors that take no options; mysql and mariadb share
        // one option list, and mssql and sybase share another.
        List<String> none = Collections.emptyList();
        List<String> mysql = Arrays.asList("ansiquotes", "nobackslashescapes");
        List<String> tsql = Collections.singletonList("quotedIdentifierMode");
        for (String vendor : new String[] { "any", "oracle", "db2", "postgres" }) {
            VENDOR_OPTIONS.put(vendor, none);
        }
        VENDOR_OPTIONS.put("mysql", mysql);
        VENDOR_OPTIONS.put("mariadb", mysql);
        VENDOR_OPTIONS.put("mssql", tsql);
        VENDOR_OPTIONS.put("sybase", tsql);
    }

    /**
     * Put into every exception so each error names its file.
     */
    private final String path;

    ArmrRuleBinder(String path) {
        this.path = path;
    }

    /**
     * The required version text is split at its first dot into major and minor; for example "3.12"
     * gives dot 1, major 3 and minor 12.
     */
    ArmrAppImpl bindApp(ArmrParser.App node) throws InvalidArmrAppException {
        Value required = node.requiredVersion;
        int dot = required.text.indexOf('.');
        ArmrAppImpl app = new ArmrAppImpl(
                ArmrPrimitives.newArmrString(node.name),
                node.version == null ? NO_TEXT : ArmrPrimitives.newArmrString(node.version),
                ArmrPrimitives.newArmrVersion(
                        toInt(required, required.text.substring(0, dot)), toInt(required, required.text.substring(dot + 1))));
        // Rules are bound in written order and the first bad rule throws, so later rules are not
        // checked; each rule gets its own RuleBinding so grouped clauses never carry over.
        for (Rule rule : node.rules) {
            app.addRule(new RuleBinding(app, rule).bind());
        }
        return app;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw fail(...)" and the
     * compiler sees that the branch ends.
     */
    private InvalidArmrAppException fail(int line, int column, String message) {
        return new InvalidArmrAppException(path, line, column, message);
    }

    /**
     * Only an int overflow can fail here, since callers pass digits; the message quotes the whole
     * value text, so for a version "3.99999999999" it names the version rather than the part that
     * overflowed.
     */
    private int toInt(Value value, String digits) throws InvalidArmrAppException {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException tooLarge) {
            throw fail(value.line, value.column, "number " + value.text + " is too large");
        }
    }

    /**
     * The clauses of one rule, checked against its kind, and the objects built from them.
     */
    private final class RuleBinding {
        /**
         * The app that every rule object built here belongs to.
         */
        private final ArmrAppImpl app;
        private final Rule rule;
        /**
         * Suffix for error messages, for example " in sql(\"login\")".
         */
        private final String where;
        /**
         * Keeps the first-seen order; a list holds more than one clause only for metadata and
         * class, the two names allowed to repeat.
         */
        private final Map<String, List<Clause>> clauses = new LinkedHashMap<>();

        RuleBinding(ArmrAppImpl app, Rule rule) {
            this.app = app;
            this.rule = rule;
            this.where = " in " + rule.kind + "(\"" + rule.name + "\")";
        }

        /**
         * First checks every clause name and refuses repeats, then builds os and metadata for
         * every kind, and only then calls the builder for the kind, so the builders can rely on
         * one() and required() seeing at most one clause of a name.
         */
        ArmrRule bind() throws InvalidArmrAppException {
            List<String> allowed = CLAUSES.get(rule.kind);
            if (allowed == null) {
                throw fail(rule.line, rule.column, "unknown rule kind '" + rule.kind + "'");
            }
            for (Clause clause : rule.clauses) {
                if (!allowed.contains(clause.name)) {
                    throw fail(clause.line, clause.column, "unknown clause '" + clause.name + "'" + where);
                }
                if (clauses.containsKey(clause.name) && !"metadata".equals(clause.name) && !"class".equals(clause.name)) {
                    throw fail(clause.line, clause.column, "clause '" + clause.name + "' appears twice" + where);
                }
                clauses.computeIfAbsent(clause.name, name -> new ArrayList<>()).add(clause);
            }
            ArmrString name = ArmrPrimitives.newArmrString(rule.name);
            ArmrList os = targetOs();
            ArmrMetadata metadata = metadata();
            // The default branch is reached only by rapidpatch, the one kind in CLAUSES without a
            // case here.
            switch (rule.kind) {
                case "sql":
                    return sql(name, os, metadata);
                case "http":
                    return http(name, os, metadata);
                case "filesystem":
                    return filesystem(name, os, metadata);
                case "socket":
                    return socket(name, os, metadata);
                case "dns":
                    // lookup takes a single value: a quoted host name, or the word any, which
                    // gives a null target.
                    Clause lookup = required("lookup");
                    Value target = new Args(lookup, 1, 1).positional.get(0);
                    if (target.kind != Kind.STRING) {
                        word(target, "any");
                    }
                    return new ArmrDnsImpl(app, name, os, metadata, action(null), inputs(false), apiFilter(),
                            target.kind == Kind.STRING ? ArmrPrimitives.newArmrString(target.text) : null);
                case "marshal":
                    return marshal(name, os, metadata);
                case "process":
                    return new ArmrProcessImpl(app, name, os, metadata, action(null), inputs(false), apiFilter(),
                            stringArgs(required("exec")));
                case "library":
                    return new ArmrLibraryImpl(app, name, os, metadata, action(null), stringArgs(required("load")));
                case "sanitization":
                    return sanitization(name, os, metadata);
                case "patch":
                    return patch(name, os, metadata);
                default:
                    // Each class clause takes exactly two quoted strings, and at least one class
                    // clause must exist.
                    if (!clauses.containsKey("class")) {
                        throw fail(rule.line, rule.column, "a rapidpatch rule needs at least one class(...) clause");
                    }
                    List<ArmrObject> classes = new ArrayList<>();
                    for (Clause clause : clauses.get("class")) {
                        List<Value> args = new Args(clause, 2, 2).positional;
                        classes.add(new RapidPatchClassImpl(string(args.get(0)), string(args.get(1))));
                    }
                    return new RapidPatchImpl(app, name, os, metadata, list(classes));
            }
        }

        /**
         * The vendor name is lower-cased before lookup, so "MySQL" is found, but option words must
         * match exactly; for example vendor(mysql, ansiquotes) gives vendor "mysql" with the
         * option ansiquotes, while vendor(oracle, ansiquotes) fails because oracle's option list
         * is empty.
         */
        private ArmrRule sql(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            Args vendorArgs = new Args(required("vendor"), 1, Integer.MAX_VALUE);
            Value vendorName = vendorArgs.positional.get(0);
            String vendor = word(vendorName).toLowerCase(Locale.ROOT);
            List<String> options = VENDOR_OPTIONS.get(vendor);
            if (options == null) {
                throw fail(vendorName.line, vendorName.column, "unknown database vendor '" + vendorName.text + "'");
            }
            List<ArmrObject> optionList = new ArrayList<>();
            for (Value option : vendorArgs.positional.subList(1, vendorArgs.positional.size())) {
                if (!options.contains(word(option))) {
                    throw fail(option.line, option.column, "vendor " + vendor + " takes no option '" + option.text + "'");
                }
                optionList.add(ArmrPrimitives.newArmrConstant(option.text));
            }
            // injection takes one or two attempt words plus an optional permit; writing the same
            // word twice only sets the same flag again.
            Args injection = new Args(required("injection"), 1, 2, "permit");
            boolean successful = false;
            boolean failed = false;
            for (Value attempt : injection.positional) {
                if ("successful-attempt".equals(word(attempt, "successful-attempt", "failed-attempt"))) {
                    successful = true;
                } else {
                    failed = true;
                }
            }
            Value permit = injection.get("permit");
            if (permit != null) {
                word(permit, "query-provided");
            }
            // inputs(true) makes the input clause mandatory for sql rules.
            return new ArmrSqlImpl(app, name, os, metadata, action(null), inputs(true),
                    new ArmrVendorImpl(ArmrPrimitives.newArmrConstant(vendor), list(optionList)),
                    new ArmrSqlInjectionTypeImpl(ArmrPrimitives.toArmrBoolean(successful), ArmrPrimitives.toArmrBoolean(failed),
                            ArmrPrimitives.toArmrBoolean(permit != null)));
        }

        /**
         * Exactly one feature clause is allowed. The uri clause is optional and defaults to every
         * URI. needsInput makes the input clause mandatory for xss and open-redirect. headers is
         * filled only by set-headers and handed to action() as extra settings.
         */
        private ArmrRule http(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            Clause feature = exactlyOne("input-validation", "xss", "csrf", "open-redirect", "set-headers", "session-fixation",
                    "response-header-injection");
            ArmrList uris = uris();
            List<ArmrObject> headers = null;
            ArmrObject configuration = null;
            ArmrHttpFeaturePattern pattern;
            boolean needsInput = false;
            Args args;
            switch (feature.name) {
                case "input-validation":
                    pattern = ArmrHttpFeaturePattern.INPUT_VALIDATION;
                    // The optional unnamed argument can only be the word method; see
                    // inputValidation for how it combines with the named lists.
                    args = new Args(feature, 0, 1, "parameters", "cookies", "headers", "match", "regex");
                    configuration = inputValidation(feature, args);
                    break;
                case "xss":
                    pattern = ArmrHttpFeaturePattern.XSS;
                    args = new Args(feature, 0, 0, "policy", "exclude");
                    // The only policy accepted is the strict key; the checked named arguments are
                    // stored as written.
                    if (args.get("policy") != null) {
                        word(args.get("policy"), ArmrHttpConstants.STRICT_KEY.toString());
                    }
                    if (args.get("exclude") != null) {
                        uriPatterns(listItems(args.get("exclude")));
                    }
                    configuration = new ArmrHttpXssConfigurationImpl(args.namedValues());
                    needsInput = true;
                    break;
                case "csrf":
                    pattern = ArmrHttpFeaturePattern.CSRF;
                    configuration = csrf(feature);
                    break;
                case "open-redirect":
                    pattern = ArmrHttpFeaturePattern.OPEN_REDIRECT;
                    args = new Args(feature, 0, 0, "hosts", "exclude-subdomains");
                    Value subdomains = args.get("exclude-subdomains");
                    configuration = new ArmrHttpOpenRedirectConfigurationImpl(
                            args.get("hosts") == null ? ArmrList.EMPTY : strings(args.get("hosts")),
                            subdomains == null ? ArmrBoolean.FALSE : bool(subdomains));
                    needsInput = true;
                    break;
                case "set-headers":
                    pattern = ArmrHttpFeaturePattern.SET_HEADERS;
                    // Any header name is accepted, but each value must be a quoted string; the
                    // pairs become action settings, which is why action() then refuses unknown
                    // settings of its own.
                    args = new Args(feature, 0, 0, ANY_NAME);
                    if (args.named.isEmpty()) {
                        throw fail(feature.line, feature.column, "set-headers needs at least one \"header\": \"value\" pair");
                    }
                    for (Arg header : args.named.values()) {
                        string(header.value);
                    }
                    headers = args.namedValueList();
                    break;
                case "session-fixation":
                    pattern = ArmrHttpFeaturePattern.SESSION_FIXATION;
                    // Built only for its check: session-fixation takes no arguments at all.
                    new Args(feature, 0, 0);
                    break;
                default:
                    // The word is upper-cased to the enum constant, so headers becomes HEADERS and
                    // cookies becomes COOKIES.
                    pattern = ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION;
                    configuration = ArmrHttpInjectionType.valueOf(
                            word(new Args(feature, 1, 1).positional.get(0), "headers", "cookies").toUpperCase(Locale.ROOT));
                    break;
            }
            return new ArmrHttpImpl(app, name, os, metadata, action(headers), inputs(needsInput), uris, pattern, configuration);
        }

        /**
         * Exactly one of method (unnamed), parameters, cookies and headers must be given; for
         * example input-validation(parameters: ["id"]) gives type PARAMETERS with targets ["id"],
         * while input-validation(method, cookies: ["c"]) fails.
         */
        private ArmrObject inputValidation(Clause clause, Args args) throws InvalidArmrAppException {
            ArmrHttpValidationType type = null;
            ArmrList targets = ArmrList.EMPTY;
            if (!args.positional.isEmpty()) {
                word(args.positional.get(0), "method");
                type = ArmrHttpValidationType.METHOD;
            }
            // Named list keys are upper-cased to the validation type, so cookies becomes COOKIES;
            // the second key found raises the only-one error.
            for (String key : new String[] { "parameters", "cookies", "headers" }) {
                if (args.get(key) != null) {
                    if (type != null) {
                        throw fail(clause.line, clause.column, "input-validation takes only one of method, parameters, cookies and headers");
                    }
                    type = ArmrHttpValidationType.valueOf(key.toUpperCase(Locale.ROOT));
                    targets = strings(args.get(key));
                }
            }
            if (type == null) {
                throw fail(clause.line, clause.column, "input-validation needs one of method, parameters, cookies and headers");
            }
            List<ArmrObject> matchers = new ArrayList<>();
            if (args.get("match") != null) {
                for (Value matcher : listItems(args.get("match"))) {
                    String text = word(matcher);
                    ArmrPatternMatcher builtIn = null;
                    // A match word that equals a built-in matcher's name uses that matcher; the
                    // loop does not stop early, so a later equal name would replace an earlier
                    // one.
                    for (ArmrPatternMatcher candidate : ArmrPatternMatcher.values()) {
                        if (candidate.getName().toString().equals(text)) {
                            builtIn = candidate;
                        }
                    }
                    // A word that is neither built in nor all upper case is refused, so "DELETE"
                    // becomes a method matcher while "delete" fails unless it is a built-in name.
                    if (builtIn == null && !text.equals(text.toUpperCase(Locale.ROOT))) {
                        throw fail(matcher.line, matcher.column, "unknown matcher '" + text + "'; HTTP methods are written in upper case");
                    }
                    matchers.add(builtIn != null ? builtIn : new ArmrHttpMethodMatcherImpl(ArmrPrimitives.newArmrConstant(text)));
                }
            }
            ArmrString regex = null;
            Value regexValue = args.get("regex");
            if (regexValue != null) {
                regex = string(regexValue);
                try {
                    // The compiled pattern is discarded; this only checks the syntax, and the
                    // regex is stored as the original text.
                    Pattern.compile(regexValue.text);
                } catch (PatternSyntaxException invalid) {
                    throw fail(regexValue.line, regexValue.column, "invalid regex: " + invalid.getDescription());
                }
            }
            return new ArmrHttpInputValidationImpl(type, targets, list(matchers), regex);
        }

        private ArmrObject csrf(Clause clause) throws InvalidArmrAppException {
            // This first pass accepts the names of both algorithms just to read the algorithm
            // word.
            List<Value> positional = new Args(clause, 1, 1, "hosts", "exclude", "method", "token-type", "token-name", "ajax").positional;
            String algorithm = word(positional.get(0), ArmrHttpConstants.SAME_ORIGIN_KEY.toString(),
                    ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.toString());
            // The second pass reparses with only the names allowed for the chosen algorithm, so a
            // same-origin clause with token-name fails as an unknown argument.
            Args args = ArmrHttpConstants.SAME_ORIGIN_KEY.toString().equals(algorithm)
                    ? new Args(clause, 1, 1, "hosts", "exclude")
                    : new Args(clause, 1, 1, "exclude", "method", "token-type", "token-name", "ajax");
            if (args.get("hosts") != null) {
                strings(args.get("hosts"));
            }
            if (args.get("exclude") != null) {
                uriPatterns(listItems(args.get("exclude")));
            }
            if (args.get("method") != null) {
                for (Value method : listItems(args.get("method"))) {
                    word(method, "GET", "POST");
                }
            }
            if (args.get("token-type") != null) {
                word(args.get("token-type"), "shared", "unique");
            }
            if (args.get("token-name") != null) {
                string(args.get("token-name"));
            }
            if (args.get("ajax") != null) {
                word(args.get("ajax"), "validate", "no-validate");
            }
            // The values are only checked above; the configuration stores the named arguments as
            // written.
            return new ArmrHttpCsrfConfigurationImpl(ArmrPrimitives.newArmrConstant(algorithm), args.namedValues());
        }

        /**
         * read and write store their quoted path arguments and never need input; traversal instead
         * takes the words relative and absolute, requires the input clause and uses the NOOP
         * operation with no paths.
         */
        private ArmrRule filesystem(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            Clause operation = exactlyOne("read", "write", "traversal");
            if (!"traversal".equals(operation.name)) {
                return new ArmrFileSystemImpl(app, name, os, metadata, action(null), inputs(false), apiFilter(),
                        ArmrFileSystemOperation.valueOf(operation.name.toUpperCase(Locale.ROOT)), stringArgs(operation),
                        ArmrBoolean.FALSE, ArmrBoolean.FALSE);
            }
            boolean relative = false;
            boolean absolute = false;
            for (Value kind : new Args(operation, 1, 2).positional) {
                if ("relative".equals(word(kind, "relative", "absolute"))) {
                    relative = true;
                } else {
                    absolute = true;
                }
            }
            return new ArmrFileSystemImpl(app, name, os, metadata, action(null), inputs(true), apiFilter(),
                    ArmrFileSystemOperation.NOOP, ArmrList.EMPTY, ArmrPrimitives.toArmrBoolean(relative), ArmrPrimitives.toArmrBoolean(absolute));
        }

        private ArmrRule socket(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            // bind takes named client and server addresses and needs at least one; accept takes
            // one server address and connect one client address.
            Clause operation = exactlyOne("accept", "connect", "bind");
            Value client = null;
            Value server = null;
            if ("bind".equals(operation.name)) {
                Args args = new Args(operation, 0, 0, "client", "server");
                client = args.get("client");
                server = args.get("server");
                if (client == null && server == null) {
                    throw fail(operation.line, operation.column, "bind needs a client or a server address");
                }
            } else if ("accept".equals(operation.name)) {
                server = new Args(operation, 1, 1).positional.get(0);
            } else {
                client = new Args(operation, 1, 1).positional.get(0);
            }
            // Two-element arrays act as out-parameters, so address() can return the address and
            // also fill in the port range; ZERO stays when no port is written.
            ArmrInteger[] clientPorts = { ZERO, ZERO };
            ArmrInteger[] serverPorts = { ZERO, ZERO };
            ArmrAddress clientAddress = client == null ? null : address(client, clientPorts);
            ArmrAddress serverAddress = server == null ? null : address(server, serverPorts);
            return new ArmrSocketImpl(app, name, os, metadata, action(null), inputs(false), apiFilter(),
                    new ArmrSocketOperationImpl(ArmrPrimitives.newArmrConstant(operation.name),
                            clientAddress, clientPorts[0], clientPorts[1], serverAddress, serverPorts[0], serverPorts[1]));
        }

        /**
         * Reads "ipv4", "ipv4/mask" or "hostname", each optionally followed by ":port" or
         * ":from-to"; the ports go into the given array.
         */
        private ArmrAddress address(Value value, ArmrInteger[] ports) throws InvalidArmrAppException {
            String text = string(value).toString();
            int colon = text.indexOf(':');
            if (colon >= 0) {
                String range = text.substring(colon + 1);
                int dash = range.indexOf('-');
                int from = port(value, dash < 0 ? range : range.substring(0, dash));
                int to = dash < 0 ? from : port(value, range.substring(dash + 1));
                if (to < from) {
                    throw fail(value.line, value.column, "port range " + range + " ends before it starts");
                }
                ports[0] = ArmrPrimitives.newArmrInteger(from);
                ports[1] = ArmrPrimitives.newArmrInteger(to);
                text = text.substring(0, colon);
            }
            int slash = text.indexOf('/');
            String host = slash < 0 ? text : text.substring(0, slash);
            // A host of only digits and dots is read as IPv4; anything else must be a host name
            // without a mask, so "db-1.local" passes while "db/24" fails.
            if (!host.matches("[0-9.]+")) {
                if (slash >= 0 || !host.matches("[A-Za-z0-9_]([A-Za-z0-9_.-]*[A-Za-z0-9_])?")) {
                    throw fail(value.line, value.column, "'" + text + "' is neither an IPv4 address, a CIDR block nor a host name");
                }
                return new ArmrAddressImpl(null, ArmrPrimitives.newArmrString(host), null);
            }
            // A null result from NetworkUtils is reported as an invalid address; a valid one is
            // stored as the int that ip4ByteArrayToInt returns.
            byte[] bytes = NetworkUtils.parseIP4Address(host);
            if (bytes == null) {
                throw fail(value.line, value.column, "'" + host + "' is not an IPv4 address");
            }
            ArmrIpAddressImpl ipAddress = new ArmrIpAddressImpl(ArmrPrimitives.newArmrInteger(NetworkUtils.ip4ByteArrayToInt(bytes)));
            if (slash < 0) {
                return new ArmrAddressImpl(ipAddress, null, null);
            }
            String mask = text.substring(slash + 1);
            // The pattern limits the mask to one or two digits before parseInt runs, so "/33" and
            // "/024" both fail.
            if (!mask.matches("[0-9]{1,2}") || Integer.parseInt(mask) > 32) {
                throw fail(value.line, value.column, "mask length '" + mask + "' is not between 0 and 32");
            }
            return new ArmrAddressImpl(null, null, new ArmrCidrImpl(ipAddress, ArmrPrimitives.newArmrInteger(Integer.parseInt(mask))));
        }

        /**
         * The five-digit pattern keeps parseInt from meeting signs or overflow before the range
         * check; "70000" fails and "080" gives 80.
         */
        private int port(Value value, String text) throws InvalidArmrAppException {
            if (!text.matches("[0-9]{1,5}") || Integer.parseInt(text) > 65535) {
                throw fail(value.line, value.column, "port '" + text + "' is not between 0 and 65535");
            }
            return Integer.parseInt(text);
        }

        private ArmrRule marshal(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            // external-xml-entity takes only named arguments; deserialize takes two or three of
            // the words java, rce and dos.
            Clause kind = exactlyOne("deserialize", "external-xml-entity");
            if ("external-xml-entity".equals(kind.name)) {
                Args args = new Args(kind, 0, 0, "uri", "reference-limit", "reference-expansion-limit");
                ExternalXmlEntityConfig config = new ExternalXmlEntityConfigImpl(
                        args.get("uri") == null ? ArmrList.EMPTY : strings(args.get("uri")),
                        limit(args.get("reference-limit")), limit(args.get("reference-expansion-limit")));
                // An external-xml-entity rule has no formats and both attack flags false.
                return new ArmrMarshalImpl(app, name, os, metadata, action(null), ArmrList.EMPTY, ArmrBoolean.FALSE, ArmrBoolean.FALSE, config);
            }
            List<ArmrObject> types = new ArrayList<>();
            boolean rce = false;
            boolean dos = false;
            for (Value value : new Args(kind, 2, 3).positional) {
                String word = word(value, ArmrGeneralConstants.JAVA_KEY.toString(), "rce", "dos");
                if ("rce".equals(word)) {
                    rce = true;
                } else if ("dos".equals(word)) {
                    dos = true;
                } else {
                    types.add(ArmrGeneralConstants.JAVA_KEY);
                }
            }
            // For example deserialize(java, rce, dos) sets both flags, while deserialize(rce, dos)
            // fails for lack of java.
            if (types.isEmpty() || !(rce || dos)) {
                throw fail(kind.line, kind.column, "deserialize needs the format java and rce or dos");
            }
            return new ArmrMarshalImpl(app, name, os, metadata, action(null), list(types),
                    ArmrPrimitives.toArmrBoolean(rce), ArmrPrimitives.toArmrBoolean(dos), null);
        }

        private ArmrInteger limit(Value value) throws InvalidArmrAppException {
            // An absent limit is zero; a written one must be a whole number of at least zero.
            return value == null ? ZERO : ArmrPrimitives.newArmrInteger(integer(value, 0, Integer.MAX_VALUE));
        }

        /**
         * Every clause here but the action is optional; undetermined needs safe, while its log
         * defaults to false.
         */
        private ArmrRule sanitization(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            ArmrList uris = uris();
            ArmrIgnore ignore = null;
            if (clauses.containsKey("ignore")) {
                Args args = new Args(one("ignore"), 0, 0, "attribute", "payload");
                ignore = new ArmrIgnoreImpl(
                        args.get("attribute") == null ? ArmrList.EMPTY : strings(args.get("attribute")),
                        args.get("payload") == null ? ArmrList.EMPTY : strings(args.get("payload")));
            }
            ArmrBoolean safe = ArmrBoolean.FALSE;
            ArmrBoolean log = ArmrBoolean.FALSE;
            if (clauses.containsKey("undetermined")) {
                Args args = new Args(one("undetermined"), 0, 0, "safe", "log");
                if (args.get("safe") == null) {
                    throw fail(one("undetermined").line, one("undetermined").column, "undetermined needs safe: true or safe: false");
                }
                safe = bool(args.get("safe"));
                log = args.get("log") == null ? ArmrBoolean.FALSE : bool(args.get("log"));
            }
            return new ArmrSanitizationImpl(app, name, os, metadata, action(null), uris, ignore, safe, log);
        }

        private ArmrRule patch(ArmrString name, ArmrList os, ArmrMetadata metadata) throws InvalidArmrAppException {
            // function takes one quoted method signature and an optional checksums list.
            Args function = new Args(required("function"), 1, 1, "checksums");
            Value functionName = function.positional.get(0);
            memberSignature(functionName, true);
            Value checksums = function.get("checksums");

            Clause locationClause = required("location");
            // location takes either the unnamed word entry or exit, or exactly one named kind;
            // occurrences may go with either.
            Args location = new Args(locationClause, 0, 1, "occurrences", "error", "line", "instruction",
                    "call", "callsite", "callreturn", "read", "readsite", "readreturn", "write", "writesite", "writereturn");
            String type = null;
            ArmrObject target = null;
            if (!location.positional.isEmpty()) {
                type = word(location.positional.get(0), "entry", "exit");
            }
            // Named arguments come in written order, as Args keeps them in a LinkedHashMap.
            for (Map.Entry<String, Arg> entry : location.named.entrySet()) {
                String key = entry.getKey();
                Value value = entry.getValue().value;
                if ("occurrences".equals(key)) {
                    continue;
                }
                if (type != null) {
                    throw fail(locationClause.line, locationClause.column, "location takes only one kind of location");
                }
                type = key;
                // line and instruction take a whole number of at least zero; error takes any
                // quoted string; call, callsite and callreturn need a method signature and the
                // read and write kinds a field signature.
                if ("line".equals(key) || "instruction".equals(key)) {
                    target = ArmrPrimitives.newArmrInteger(integer(value, 0, Integer.MAX_VALUE));
                } else {
                    target = string(value);
                    if (!"error".equals(key)) {
                        memberSignature(value, METHOD_LOCATIONS.contains(key));
                    }
                }
            }
            if (type == null) {
                throw fail(locationClause.line, locationClause.column, "location needs the kind of location, e.g. location(entry)");
            }
            List<ArmrObject> occurrences = new ArrayList<>();
            if (location.get("occurrences") != null) {
                for (Value occurrence : listItems(location.get("occurrences"))) {
                    // Occurrence numbers start at 1.
                    occurrences.add(ArmrPrimitives.newArmrInteger(integer(occurrence, 1, Integer.MAX_VALUE)));
                }
            }

            Clause codeClause = required("code");
            Args code = new Args(codeClause, 0, 0, "language", "imports");
            // The body is the text of the code clause; language must be a name, not a quoted
            // string.
            if (code.get("language") == null || codeClause.body == null) {
                throw fail(codeClause.line, codeClause.column, "code needs a language and a body, e.g. code(language: java): ... endcode");
            }
            return new ArmrPatchImpl(app, name, os, metadata,
                    new ArmrFunctionImpl(string(functionName), checksums == null ? ArmrList.EMPTY : strings(checksums)),
                    new ArmrLocationImpl(ArmrPatchType.valueOf(type.toUpperCase(Locale.ROOT)), target, list(occurrences)),
                    new ArmrCodeImpl(ArmrPrimitives.newArmrConstant(word(code.get("language"))),
                            code.get("imports") == null ? null : strings(code.get("imports")),
                            ArmrPrimitives.newArmrString(codeClause.body)));
        }

        /**
         * Checks "Owner.field", or "Owner.name(descriptor)" for a method.
         */
        private void memberSignature(Value value, boolean method) throws InvalidArmrAppException {
            String text = string(value).toString();
            int dot = text.indexOf('.');
            int paren = text.indexOf('(');
            // Uses the first dot. For a method, "a/b/C.run(I)V" has dot 5 and paren 9, and 9 is at
            // least 7, so it passes; "a/b/C.(I)V" has paren 6 and fails. A field must have no
            // parenthesis and something after the dot, so "a/b/C.count" passes while "C." and ".x"
            // fail.
            if (dot <= 0 || (method && paren < dot + 2) || (!method && (paren >= 0 || dot == text.length() - 1))) {
                throw fail(value.line, value.column, method
                        ? "'" + text + "' is not a method such as \"a/b/C.run(I)V\""
                        : "'" + text + "' is not a field such as \"a/b/C.count\"");
            }
        }

        /**
         * Without an os clause the rule targets the ANY constant; otherwise one or more names from
         * OS_NAMES.
         */
        private ArmrList targetOs() throws InvalidArmrAppException {
            if (!clauses.containsKey("os")) {
                return ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);
            }
            List<ArmrObject> names = new ArrayList<>();
            for (Value os : new Args(one("os"), 1, Integer.MAX_VALUE).positional) {
                names.add(ArmrPrimitives.newArmrConstant(word(os, OS_NAMES.toArray(new String[0]))));
            }
            return list(names);
        }

        /**
         * Every metadata clause adds to one list. A loggable key is taken out of its clause and
         * applies only to the other keys of that same clause; for example metadata(owner: "x",
         * loggable: false) gives the entry owner and marks owner unloggable, and loggable itself
         * is never an entry.
         */
        private ArmrMetadata metadata() throws InvalidArmrAppException {
            List<ArmrObject> entries = new ArrayList<>();
            List<ArmrObject> unloggable = new ArrayList<>();
            for (Clause clause : clauses.getOrDefault("metadata", Collections.emptyList())) {
                Args args = new Args(clause, 0, 0, ANY_NAME);
                Arg loggable = args.named.remove("loggable");
                for (Arg entry : args.named.values()) {
                    ArmrConstant key = ArmrPrimitives.newArmrConstant(entry.key);
                    entries.add(new ArmrNamedValueImpl(key, value(entry.value)));
                    // bool() returns one of the two shared constants, so comparing by identity
                    // with FALSE is enough.
                    if (loggable != null && bool(loggable.value) == ArmrBoolean.FALSE) {
                        unloggable.add(key);
                    }
                }
            }
            return new ArmrMetadataImpl(list(entries), list(unloggable));
        }

        /**
         * The action clause; every kind but patch and rapidpatch has exactly one. The extra
         * settings, if any, join the settings written in the action.
         */
        private ArmrAction action(List<ArmrObject> extraSettings) throws InvalidArmrAppException {
            // exactlyOne makes one action clause mandatory; defaults are Unknown severity, logging
            // on, no stacktrace and an empty message.
            Clause clause = exactlyOne(ACTIONS);
            Args args = new Args(clause, 0, 0, ANY_NAME);
            ArmrActionType type = ArmrActionType.valueOf(clause.name.toUpperCase(Locale.ROOT));
            ArmrSeverityImpl severity = UNKNOWN_SEVERITY;
            ArmrBoolean log = ArmrBoolean.TRUE;
            ArmrConstant stacktrace = null;
            ArmrString message = NO_TEXT;
            ArmrActionTarget target = null;
            ArmrActionAttribute attribute = null;
            List<ArmrObject> settings = new ArrayList<>();
            for (Arg arg : args.named.values()) {
                Value value = arg.value;
                switch (arg.key) {
                    case "message":
                        message = string(value);
                        break;
                    case "severity":
                        // A number severity must be 0 to 10; a label is checked
                        // case-insensitively; either way the text is kept as written.
                        if (value.kind == Kind.INTEGER) {
                            integer(value, 0, 10);
                        } else if (value.kind != Kind.IDENT || !SEVERITY_LABELS.contains(value.text.toLowerCase(Locale.ROOT))) {
                            throw fail(value.line, value.column, "severity is Unknown, Low, Medium, High, Very-High or 0 to 10");
                        }
                        severity = new ArmrSeverityImpl(value.text);
                        break;
                    case "log":
                        log = bool(value);
                        break;
                    case "stacktrace":
                        stacktrace = ArmrPrimitives.newArmrConstant(word(value));
                        break;
                    case "connection":
                    case "http-response":
                        if (target != null) {
                            throw fail(arg.line, arg.column, "an action acts on either the connection or the http-response");
                        }
                        // connection becomes CONNECTION and http-response becomes HTTP_RESPONSE;
                        // the attribute words map the same way, so upgrade-tls becomes
                        // UPGRADE_TLS.
                        target = ArmrActionTarget.valueOf(arg.key.toUpperCase(Locale.ROOT).replace('-', '_'));
                        String how = "connection".equals(arg.key) ? word(value, "secure", "upgrade-tls") : word(value, "new-response");
                        attribute = ArmrActionAttribute.valueOf(how.toUpperCase(Locale.ROOT).replace('-', '_'));
                        break;
                    default:
                        // Any other key becomes a free setting, except when set-headers supplies
                        // the settings; a code setting must lie between 100 and 599.
                        if (extraSettings != null) {
                            throw fail(arg.line, arg.column, "unknown action setting '" + arg.key + "'; the headers are set by set-headers");
                        }
                        if (ArmrGeneralConstants.CODE_KEY.toString().equals(arg.key)) {
                            integer(value, 100, 599);
                        }
                        settings.add(new ArmrNamedValueImpl(ArmrPrimitives.newArmrConstant(arg.key), value(value)));
                }
            }
            if (extraSettings != null) {
                settings.addAll(extraSettings);
            }
            // The plain action is used only with no target, no settings and no extra settings;
            // otherwise the attribute variant carries them.
            if (target == null && settings.isEmpty() && extraSettings == null) {
                return new ArmrActionImpl(type, severity, log, stacktrace, message);
            }
            return new ArmrActionWithAttributeImpl(type, severity, log, stacktrace, message, target, attribute, list(settings));
        }

        /**
         * The input clause as ArmrInput constants; required makes the clause mandatory.
         */
        private ArmrList inputs(boolean required) throws InvalidArmrAppException {
            // Takes one to three of http, database and deserialization, upper-cased to ArmrInput
            // constants; an optional input clause that is absent gives the empty list.
            Clause clause = required ? required("input") : one("input");
            if (clause == null) {
                return ArmrList.EMPTY;
            }
            List<ArmrObject> inputs = new ArrayList<>();
            for (Value input : new Args(clause, 1, 3).positional) {
                inputs.add(ArmrInput.valueOf(word(input, "http", "database", "deserialization").toUpperCase(Locale.ROOT)));
            }
            return list(inputs);
        }

        /**
         * No api clause gives null. A single word must be any and matches every API; otherwise
         * every pattern must be a quoted string, so mixing any with strings fails in string().
         */
        private ArmrApiFilter apiFilter() throws InvalidArmrAppException {
            Clause clause = one("api");
            if (clause == null) {
                return null;
            }
            List<Value> patterns = new Args(clause, 1, Integer.MAX_VALUE).positional;
            if (patterns.size() == 1 && patterns.get(0).kind == Kind.IDENT) {
                word(patterns.get(0), "any");
                return new ArmrApiFilterImpl(ArmrBoolean.TRUE, ArmrList.EMPTY);
            }
            return new ArmrApiFilterImpl(ArmrBoolean.FALSE, strings(patterns));
        }

        /**
         * Returns the first clause of that name, or null; for names other than metadata and class
         * it is the only one.
         */
        private Clause one(String name) {
            List<Clause> found = clauses.get(name);
            return found == null ? null : found.get(0);
        }

        /**
         * The error points at the rule itself, since the missing clause has no position.
         */
        private Clause required(String name) throws InvalidArmrAppException {
            Clause clause = one(name);
            if (clause == null) {
                throw fail(rule.line, rule.column, "missing clause '" + name + "(...)'" + where);
            }
            return clause;
        }

        /**
         * Scans the rule's clauses in written order, so the error names the first two conflicting
         * clauses as they appear.
         */
        private Clause exactlyOne(String... names) throws InvalidArmrAppException {
            Clause found = null;
            for (Clause clause : rule.clauses) {
                if (Arrays.asList(names).contains(clause.name)) {
                    if (found != null) {
                        throw fail(clause.line, clause.column, "clauses '" + found.name + "' and '" + clause.name + "' exclude each other" + where);
                    }
                    found = clause;
                }
            }
            if (found == null) {
                throw fail(rule.line, rule.column, "missing one of the clauses " + String.join(", ", names) + where);
            }
            return found;
        }

        /**
         * The uri clause of http and sanitization rules; empty, for every URI, when there is none.
         */
        private ArmrList uris() throws InvalidArmrAppException {
            Clause clause = one("uri");
            return clause == null ? ArmrList.EMPTY : uriPatterns(new Args(clause, 1, Integer.MAX_VALUE).positional);
        }

        /**
         * One or more quoted strings.
         */
        private ArmrList stringArgs(Clause clause) throws InvalidArmrAppException {
            return strings(new Args(clause, 1, Integer.MAX_VALUE).positional);
        }
    }

    /**
     * The arguments of a clause, checked for the number of positional ones and the names of the
     * named ones.
     */
    private final class Args {
        final List<Value> positional = new ArrayList<>();
        final Map<String, Arg> named = new LinkedHashMap<>();

        /**
         * The names are those of the named arguments the clause takes; ANY_NAME accepts every name.
         */
        Args(Clause clause, int minPositional, int maxPositional, String... names) throws InvalidArmrAppException {
            // An argument with no key is unnamed; unnamed and named ones may be mixed in any
            // order.
            List<String> allowed = Arrays.asList(names);
            for (Arg arg : clause.args) {
                if (arg.key == null) {
                    positional.add(arg.value);
                } else if (!allowed.contains(arg.key) && !allowed.contains(ANY_NAME)) {
                    throw fail(arg.line, arg.column, "unknown argument '" + arg.key + "' of " + clause.name);
                } else if (named.put(arg.key, arg) != null) {
                    throw fail(arg.line, arg.column, "argument '" + arg.key + "' appears twice");
                }
            }
            if (positional.size() < minPositional || positional.size() > maxPositional) {
                // The message shows the expected count; for example 1 and MAX_VALUE gives "at
                // least 1", and 1 and 3 gives "1 to 3".
                throw fail(clause.line, clause.column, clause.name + " takes "
                        + (minPositional == maxPositional ? String.valueOf(minPositional)
                        : maxPositional == Integer.MAX_VALUE ? "at least " + minPositional : minPositional + " to " + maxPositional)
                        + " unnamed argument(s), found " + positional.size());
            }
        }

        Value get(String name) {
            // Null when the argument was not written.
            Arg arg = named.get(name);
            return arg == null ? null : arg.value;
        }

        /**
         * Keeps the written order of the named arguments; each value goes through value().
         */
        List<ArmrObject> namedValueList() throws InvalidArmrAppException {
            List<ArmrObject> values = new ArrayList<>();
            for (Arg arg : named.values()) {
                values.add(new ArmrNamedValueImpl(ArmrPrimitives.newArmrConstant(arg.key), value(arg.value)));
            }
            return values;
        }

        ArmrList namedValues() throws InvalidArmrAppException {
            return list(namedValueList());
        }
    }

    /**
     * An empty list becomes the shared ArmrList.EMPTY.
     */
    private static ArmrList list(List<ArmrObject> items) {
        return items.isEmpty() ? ArmrList.EMPTY : ArmrPrimitives.newArmrList(items.toArray(new ArmrObject[0]));
    }

    /**
     * Any value: strings, integers, lists, true and false, and other words as constants.
     */
    private ArmrObject value(Value value) throws InvalidArmrAppException {
        // Lists are converted item by item through the same method, so nested lists work; whole
        // numbers must be at least zero, and the words true and false become booleans while other
        // words become constants.
        switch (value.kind) {
            case STRING:
                return ArmrPrimitives.newArmrString(value.text);
            case INTEGER:
                return ArmrPrimitives.newArmrInteger(integer(value, 0, Integer.MAX_VALUE));
            case LIST:
                List<ArmrObject> items = new ArrayList<>();
                for (Value item : value.items) {
                    items.add(value(item));
                }
                return list(items);
            default:
                if ("true".equals(value.text) || "false".equals(value.text)) {
                    return bool(value);
                }
                return ArmrPrimitives.newArmrConstant(value.text);
        }
    }

    /**
     * Only a quoted value passes; a bare word or number fails.
     */
    private ArmrString string(Value value) throws InvalidArmrAppException {
        if (value.kind != Kind.STRING) {
            throw fail(value.line, value.column, "expected a quoted string");
        }
        return ArmrPrimitives.newArmrString(value.text);
    }

    private List<Value> listItems(Value value) throws InvalidArmrAppException {
        if (value.kind != Kind.LIST) {
            throw fail(value.line, value.column, "expected a list such as [\"a\", \"b\"]");
        }
        return value.items;
    }

    private ArmrList strings(Value value) throws InvalidArmrAppException {
        return strings(listItems(value));
    }

    /**
     * Every item must be a quoted string; none gives ArmrList.EMPTY.
     */
    private ArmrList strings(List<Value> values) throws InvalidArmrAppException {
        List<ArmrObject> items = new ArrayList<>();
        for (Value value : values) {
            items.add(string(value));
        }
        return list(items);
    }

    /**
     * URI patterns may have a '*' only as their first or last character; "\*" is a literal star.
     */
    private ArmrList uriPatterns(List<Value> values) throws InvalidArmrAppException {
        for (Value value : values) {
            String text = string(value).toString();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '*' && ((i > 0 && i < text.length() - 1) || "**".equals(text))) {
                    throw fail(value.line, value.column, "'" + text + "' may have a '*' only at its start or end");
                }
            }
        }
        // The patterns are stored as written, backslashes included.
        return strings(values);
    }

    private String word(Value value, String... allowed) throws InvalidArmrAppException {
        // With no allowed words any name passes; otherwise the name must match one of them
        // exactly, case included.
        if (value.kind != Kind.IDENT || (allowed.length > 0 && !Arrays.asList(allowed).contains(value.text))) {
            throw fail(value.line, value.column, allowed.length == 0 ? "expected a name" : "expected one of " + String.join(", ", allowed));
        }
        return value.text;
    }

    private ArmrBoolean bool(Value value) throws InvalidArmrAppException {
        // Returns only the shared TRUE or FALSE constants, which metadata() relies on when
        // comparing by identity.
        return "true".equals(word(value, "true", "false")) ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    private int integer(Value value, int min, int max) throws InvalidArmrAppException {
        // The kind is checked first, then toInt reports overflow, then the range; for example 600
        // as a code fails as "600 is not between 100 and 599".
        if (value.kind != Kind.INTEGER) {
            throw fail(value.line, value.column, "expected a whole number");
        }
        int result = toInt(value, value.text);
        if (result < min || result > max) {
            throw fail(value.line, value.column, value.text + " is not between " + min + " and " + max);
        }
        return result;
    }
}
