/*
 * Checks that ArmrSourceArmrAppReader turns policy text from plain files and zip entries into apps
 * whose rules carry the values written in the example policy, and that faulty text is refused with
 * an error naming the source path, line and column. Tests build sources, read them through read()
 * or a reader of their own, and flatten the apps into one rule list with rules(), keeping reading
 * order so rules can be picked by index or by name through rule(). Generated policy files go into
 * the JUnit temporary directory through source(). Error checks compare message prefixes, which
 * start with the source's absolute path.
 */
package renlera.java.parser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.api.sql.ArmrSql;
import renlera.impl.http.ArmrHttpMethodMatcherImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArmrSourceArmrAppReaderTest {

    /**
     * A relative File resolves against the working directory, so these tests expect to run from
     * the project root.
     */
    private static final File EXAMPLE = new File("examples/policy.armr");
    private static final String HEADER = "app(\"t\"):\n  requires(version: 1.0)\n";

    /**
     * JUnit injects a fresh directory for each test; source() and the zip test write their files
     * here.
     */
    @TempDir
    Path dir;

    @Test
    void readsTheSqlAndHttpRulesOfTheExample() throws Exception {
        // Rules of every app read are flattened in order; index 0 is the SQL rule, and getApp() on
        // it reaches the app it belongs to.
        List<ArmrRule> rules = rules(read(new FileArmrSource(EXAMPLE)));
        ArmrApp app = rules.get(0).getApp();
        assertEquals("Demo shop", app.getAppName().toString());
        assertEquals("4.2.0", app.getAppVersion().toString());
        assertEquals(ArmrPrimitives.newArmrVersion(1, 0), app.getRequiredVersion());

        ArmrSql sql = (ArmrSql) rules.get(0);
        assertEquals("mysql", sql.getVendor().getName().toString());
        assertEquals(Arrays.asList("ansiquotes"), texts(sql.getVendor().getOptions()));
        // assertSame shows the reader hands back the shared ArmrBoolean constants, so an equal but
        // separate instance would fail.
        assertSame(ArmrBoolean.TRUE, sql.getSqlInjectionType().onSuccessfulAttempt());
        assertSame(ArmrBoolean.TRUE, sql.getSqlInjectionType().onFailedAttempt());
        assertSame(ArmrBoolean.FALSE, sql.getSqlInjectionType().shouldPermitQueryProvided());
        assertEquals(ArmrPrimitives.newArmrList(ArmrInput.HTTP, ArmrInput.DATABASE), sql.getDataInputs());
        ArmrActionWithAttribute action = (ArmrActionWithAttribute) sql.getAction();
        assertEquals(ArmrActionType.PROTECT, action.getActionType());
        assertEquals("Very-High", action.getSeverity().toString());
        assertEquals("full", action.getStacktrace().toString());
        assertEquals("SQL injection blocked", action.getLogMessage().toString());
        assertEquals(ArmrActionTarget.HTTP_RESPONSE, action.getTarget());
        assertEquals(ArmrActionAttribute.NEW_RESPONSE, action.getAttribute());
        // pairs() renders each named value as "name: value", so this config map holds exactly one
        // entry.
        assertEquals(Arrays.asList("code: 403"), pairs(action.getConfigMap().getObjectIterator()));
        // Metadata keeps the order of the policy text, which the list comparison depends on.
        assertEquals(Arrays.asList("ticket: SEC-101", "owner: appsec", "internal-note: tuned for MySQL 8"),
                pairs(sql.getMetadata().getObjectIterator()));
        // Loggability is decided per key: the owner entry may be logged while the internal note
        // may not.
        assertSame(ArmrBoolean.TRUE, sql.getMetadata().isLoggable(ArmrPrimitives.newArmrConstant("owner")));
        assertSame(ArmrBoolean.FALSE, sql.getMetadata().isLoggable(ArmrPrimitives.newArmrConstant("internal-note")));

        // Every rule from index 1 through 10 is an HTTP rule, so the index of a rule equals one
        // plus its position in this list; SET_HEADERS sits at position 7 and so at rule index 8.
        List<ArmrHttpFeaturePattern> features = new ArrayList<>();
        for (ArmrRule rule : rules) {
            if (rule instanceof ArmrHttp) {
                features.add(((ArmrHttp) rule).getSecurityFeature());
            }
        }
        // Features that occur twice appear twice here, so the check covers counts as well as
        // order.
        assertEquals(Arrays.asList(ArmrHttpFeaturePattern.XSS, ArmrHttpFeaturePattern.CSRF, ArmrHttpFeaturePattern.CSRF,
                ArmrHttpFeaturePattern.INPUT_VALIDATION, ArmrHttpFeaturePattern.INPUT_VALIDATION, ArmrHttpFeaturePattern.OPEN_REDIRECT,
                ArmrHttpFeaturePattern.OPEN_REDIRECT,
                ArmrHttpFeaturePattern.SET_HEADERS, ArmrHttpFeaturePattern.SESSION_FIXATION,
                ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION), features);

        ArmrHttp xss = (ArmrHttp) rules.get(1);
        assertEquals(Arrays.asList("*"), texts(xss.getUriValues()));
        // The first entry of the XSS config map is a named value whose name is the policy key and
        // whose value is the strict key.
        ArmrNamedValue policy = (ArmrNamedValue) first(xss.getXssConfiguration().getConfigMap());
        assertEquals(ArmrHttpConstants.POLICY_KEY, policy.getName());
        assertEquals(ArmrHttpConstants.STRICT_KEY, policy.getArmrObject());
        ArmrHttp sameOrigin = (ArmrHttp) rules.get(2);
        assertEquals(ArmrHttpConstants.SAME_ORIGIN_KEY, sameOrigin.getCsrfConfiguration().getAlgorithm());
        assertEquals(Arrays.asList("shop.example.com", "10.0.0.5:8443"),
                texts((ArmrList) ((ArmrNamedValue) first(sameOrigin.getCsrfConfiguration().getConfigMap())).getArmrObject()));
        ArmrHttp parameters = (ArmrHttp) rules.get(4);
        assertEquals(ArmrHttpValidationType.PARAMETERS, parameters.getInputValidation().getType());
        assertEquals(Arrays.asList("id", "page"), texts(parameters.getInputValidation().getTargets()));
        assertEquals(ArmrPrimitives.newArmrList(ArmrPatternMatcher.INTEGER_UNSIGNED), parameters.getInputValidation().getBuiltInMatchers());
        assertEquals("[0-9]{1,9}", parameters.getInputValidation().getRegexPattern().toString());
        ArmrHttp methods = (ArmrHttp) rules.get(5);
        assertEquals(ArmrHttpValidationType.METHOD, methods.getInputValidation().getType());
        // Matchers are compared by equals against newly built ArmrHttpMethodMatcherImpl instances,
        // one per allowed method, in written order.
        assertEquals(ArmrPrimitives.newArmrList(new ArmrHttpMethodMatcherImpl(ArmrPrimitives.newArmrConstant("GET")),
                new ArmrHttpMethodMatcherImpl(ArmrPrimitives.newArmrConstant("POST"))), methods.getInputValidation().getBuiltInMatchers());
        assertSame(ArmrBoolean.FALSE, methods.getInputValidation().hasRegexPattern());
        ArmrHttp headers = (ArmrHttp) rules.get(8);
        assertEquals(Arrays.asList("X-Frame-Options: DENY", "X-Content-Type-Options: nosniff"),
                pairs(((ArmrActionWithAttribute) headers.getAction()).getConfigMap().getObjectIterator()));
        // A rule can turn logging off for its action; this headers rule does.
        assertSame(ArmrBoolean.FALSE, headers.getAction().shouldLog());
    }

    @Test
    void readsTheOtherRuleKindsOfTheExample() throws Exception {
        List<ArmrRule> rules = rules(read(new FileArmrSource(EXAMPLE)));
        // Consecutive rules of the same type collapse into one entry, so ten HTTP rules after the
        // SQL rule give just SQL, HTTP; a kind whose rules were split by another kind would show
        // twice and fail the check.
        List<ArmrRuleType> types = new ArrayList<>();
        for (ArmrRule rule : rules) {
            if (types.isEmpty() || types.get(types.size() - 1) != rule.getRuleType()) {
                types.add(rule.getRuleType());
            }
        }
        assertEquals(Arrays.asList(ArmrRuleType.SQL, ArmrRuleType.HTTP, ArmrRuleType.FILESYSTEM, ArmrRuleType.SOCKET, ArmrRuleType.DNS,
                ArmrRuleType.MARSHAL, ArmrRuleType.PROCESS, ArmrRuleType.LIBRARY, ArmrRuleType.SANITIZATION, ArmrRuleType.PATCH,
                ArmrRuleType.RAPIDPATCH), types);

        // rule() looks rules up by name and fails the test with an AssertionError when no rule has
        // that name.
        ArmrFileSystem secrets = (ArmrFileSystem) rule(rules, "Secrets are not readable");
        assertEquals(ArmrFileSystemOperation.READ, secrets.getOperation());
        assertEquals(Arrays.asList("/etc/shadow", "/etc/gshadow", "/opt/shop/secrets/*"), texts(secrets.getPaths()));
        assertEquals(Arrays.asList("linux", "solaris", "aix"), texts(secrets.getTargetOSList()));
        // A file system rule written without an API filter yields null here rather than an empty
        // filter.
        assertNull(secrets.getApiFilter());
        // A rule with no OS list gets a list holding the single constant "any".
        assertEquals(ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("any")), rule(rules, "Path traversal").getTargetOSList());
        assertEquals(Arrays.asList("/upload/"), texts(((ArmrFileSystem) rule(rules, "Tainted upload writes")).getApiFilter().getUrlPatterns()));
        ArmrFileSystem traversal = (ArmrFileSystem) rule(rules, "Path traversal");
        // The path traversal rule has no file operation, so it reports NOOP and relies on its two
        // traversal flags.
        assertEquals(ArmrFileSystemOperation.NOOP, traversal.getOperation());
        assertSame(ArmrBoolean.TRUE, traversal.onPathTraversalRelative());
        assertSame(ArmrBoolean.TRUE, traversal.onPathTraversalAbsolute());

        ArmrSocketOperation gateway = ((ArmrSocket) rule(rules, "Payment gateway allowed")).getSocketOperation();
        assertEquals(ArmrSocketConstants.CONNECT_KEY, gateway.getOperationName());
        assertEquals("203.0.113.10", gateway.getTargetAddress(ArmrSocketType.CLIENT).getIpAddress().toString());
        // A single port in the target sets both ends of the port range to the same number.
        assertEquals(443, ArmrPrimitives.toJavaInt(gateway.getTargetFromPort(ArmrSocketType.CLIENT)));
        assertEquals(443, ArmrPrimitives.toJavaInt(gateway.getTargetToPort(ArmrSocketType.CLIENT)));
        assertSame(ArmrBoolean.FALSE, gateway.onServerSocket());
        ArmrSocketOperation lan = ((ArmrSocket) rule(rules, "Admin port from the LAN only")).getSocketOperation();
        // A server target given as a network block is read into a CIDR address with a separate
        // mask length.
        ArmrAddress cidr = lan.getTargetAddress(ArmrSocketType.SERVER);
        assertEquals(0x0a000000, ArmrPrimitives.toJavaInt(cidr.getCidr().getIpAddress().getIp()));
        assertEquals(8, ArmrPrimitives.toJavaInt(cidr.getCidr().getMaskLength()));
        assertEquals(9010, ArmrPrimitives.toJavaInt(lan.getTargetToPort(ArmrSocketType.SERVER)));
        ArmrSocketOperation listeners = ((ArmrSocket) rule(rules, "No privileged listeners")).getSocketOperation();
        // This rule covers server sockets only, so the client flag stays FALSE.
        assertSame(ArmrBoolean.TRUE, listeners.onServerSocket());
        assertSame(ArmrBoolean.FALSE, listeners.onClientSocket());

        assertEquals("pastebin.com", ((ArmrDns) rule(rules, "Paste sites")).getLookupTarget().toString());
        assertSame(ArmrBoolean.TRUE, ((ArmrDns) rule(rules, "Audit every lookup")).onAllTargets());

        ArmrMarshal rce = (ArmrMarshal) rule(rules, "Java deserialization RCE");
        assertEquals(Arrays.asList("java"), texts(rce.getArmrDeserializeTypes()));
        assertSame(ArmrBoolean.TRUE, rce.onRemoteCodeExecution());
        assertSame(ArmrBoolean.FALSE, rce.onDenialOfService());
        // Only a rule written with XXE settings gets an external entity config; the
        // deserialization RCE rule has none.
        assertNull(rce.getExternalXmlEntityConfig());
        ArmrMarshal limits = (ArmrMarshal) rule(rules, "XXE limits");
        assertEquals(100000, ArmrPrimitives.toJavaInt(limits.getExternalXmlEntityConfig().getReferenceExpansionLimit()));
        // isEmpty() answers with an ArmrBoolean, which is why it is checked with assertSame rather
        // than assertTrue.
        assertSame(ArmrBoolean.TRUE, limits.getExternalXmlEntityConfig().getUris().isEmpty());
        // A reference limit of 0 is kept as 0 rather than dropped or replaced.
        assertEquals(0, ArmrPrimitives.toJavaInt(((ArmrMarshal) rule(rules, "XXE trusted DTD")).getExternalXmlEntityConfig().getReferenceLimit()));

        ArmrSanitization form = (ArmrSanitization) rule(rules, "Checkout form");
        // The ignore payload is checked for a markup fragment the sanitization rule lets through.
        assertSame(ArmrBoolean.TRUE, form.getIgnore().getPayload().contains(ArmrPrimitives.newArmrString("<b>")));
        assertSame(ArmrBoolean.TRUE, form.areUndeterminedValuesSafe());
        assertSame(ArmrBoolean.TRUE, form.isUndeterminedValuesLoggingOn());

        ArmrPatch patch = (ArmrPatch) rule(rules, "No private keys");
        // Patch functions are named in JVM descriptor form, owner and method joined by a dot.
        assertEquals("demo/DemoApp.readFirstLine(Ljava/lang/String;)Ljava/lang/Object;", patch.getFunction().getFunctionName().toString());
        assertSame(ArmrBoolean.TRUE, patch.getFunction().getChecksums().isEmpty());
        assertEquals(ArmrPatchType.ENTRY, patch.getLocation().getType());
        assertEquals("java", patch.getCode().getLanguage().toString());
        assertEquals(Arrays.asList("java.util.Locale"), texts(patch.getCode().getImports()));
        // The code body keeps the indentation and final newline it has in the file, so the checks
        // compare untrimmed text.
        String body = patch.getCode().getSourceCode().toString();
        assertTrue(body.startsWith("      public void patch(JavaFrame frame) {\n"), body);
        assertTrue(body.endsWith("      }\n"), body);

        // first() takes the first class of the rapid patch, which is the class the patch targets.
        RapidPatchClass patched = (RapidPatchClass) first(((RapidPatch) rule(rules, "Empty class patch")).getClasses());
        assertEquals("demo/DemoApp", patched.getName().toString());
    }

    @Test
    void readsTheOtherFormsOfClauses() throws Exception {
        // Covers forms the example does not use: host and CIDR socket targets, a vendor of any, a
        // permit option, an allow action with attributes, a callsite location with an occurrence
        // list, a trailing comment after a clause, and an empty code block.
        List<ArmrRule> rules = rules(read(source("forms.armr", HEADER
                + "  socket(\"s\"):\n    bind(client: \"db.example.com:5432\", server: \"192.168.1.1/24\")\n    detect()\n  endsocket\n"
                + "  sql(\"q\"):\n    vendor(any)\n    injection(successful-attempt, permit: query-provided)\n    input(deserialization)\n"
                + "    allow(connection: upgrade-tls)\n  endsql\n"
                + "  patch(\"p\"):\n    function(\"A.run()V\", checksums: [\"3f2a\"])\n"
                + "    location(callsite: \"B.go(I)V\", occurrences: [3, 1])   # a comment\n"
                + "    code(language: java):\n    endcode\n  endpatch\n"
                + "endapp\n")));

        ArmrSocketOperation bind = ((ArmrSocket) rules.get(0)).getSocketOperation();
        // A client target given as hostname:port keeps the host name and splits off the port.
        assertEquals("db.example.com", bind.getTargetAddress(ArmrSocketType.CLIENT).getHostname().toString());
        assertEquals(5432, ArmrPrimitives.toJavaInt(bind.getTargetFromPort(ArmrSocketType.CLIENT)));
        assertSame(ArmrBoolean.TRUE, bind.getTargetAddress(ArmrSocketType.SERVER).hasCidr());
        // A server target written without a port reports 0 as its from-port.
        assertEquals(0, ArmrPrimitives.toJavaInt(bind.getTargetFromPort(ArmrSocketType.SERVER)));
        // detect() with no arguments leaves the severity as "Unknown" and the log message empty.
        assertEquals("Unknown", ((ArmrSocket) rules.get(0)).getAction().getSeverity().toString());
        assertSame(ArmrBoolean.TRUE, ((ArmrSocket) rules.get(0)).getAction().getLogMessage().isEmpty());

        ArmrSql sql = (ArmrSql) rules.get(1);
        // Only successful-attempt is listed, so failed-attempt is FALSE, while permit:
        // query-provided turns the permit flag on.
        assertSame(ArmrBoolean.TRUE, sql.getSqlInjectionType().shouldPermitQueryProvided());
        assertSame(ArmrBoolean.FALSE, sql.getSqlInjectionType().onFailedAttempt());
        // allow(connection: upgrade-tls) sets both the action target and its attribute.
        assertEquals(ArmrActionTarget.CONNECTION, ((ArmrActionWithAttribute) sql.getAction()).getTarget());
        assertEquals(ArmrActionAttribute.UPGRADE_TLS, ((ArmrActionWithAttribute) sql.getAction()).getAttribute());

        ArmrPatch patch = (ArmrPatch) rules.get(2);
        assertEquals(ArmrPatchType.CALLSITE, patch.getLocation().getType());
        assertEquals("B.go(I)V", patch.getLocation().getTarget().toString());
        // Occurrences stay in written order, not sorted, so [3, 1] reads back as 3 then 1.
        assertEquals(Arrays.asList("3", "1"), texts(patch.getLocation().getOccurrences()));
        assertEquals(Arrays.asList("3f2a"), texts(patch.getFunction().getChecksums()));
        // A code block that gives no imports yields null imports, and one with nothing between its
        // header and endcode yields an empty source.
        assertNull(patch.getCode().getImports());
        assertEquals("", patch.getCode().getSourceCode().toString());
    }

    @Test
    void reportsSyntaxErrorsWithFileLineAndColumn() throws Exception {
        String[][] cases = {
            { HEADER + "  sql(\"x\")\n    vendor(any)\n", ":4:5: expected ':', found 'vendor'" },
            { "app(\"t\"):\n  requires(version: 1)\nendapp\n", ":2:21: expected a version such as 1.0" },
            { HEADER + "  dns(\"d\"):\n    lookup(\"a.com)\n", ":4:12: string is not closed on its line" },
            { HEADER + "  dns(\"d\"):\n    lookup(any)\n    detect()\n", ":6:1: expected 'enddns'" },
            { HEADER + "  patch(\"p\"):\n    code(language: java):\n      int x;\n", ":4:5: code body has no 'endcode'" },
            { HEADER + "  dns(\"d\"):\n    lookup(any) ;\n", ":4:17: unexpected character ';'" },
        };
        for (String[] testCase : cases) {
            ArmrSource source = source("syntax.armr", testCase[0]);
            // Faults in the text itself come out as InvalidArmrSyntaxError, unlike the
            // rule-building faults of the next test.
            InvalidArmrSyntaxError error = assertThrows(InvalidArmrSyntaxError.class, () -> read(source));
            assertEquals(source.getAbsoluteFilePath(), error.getFilePath());
            // startsWith is used because the message may carry more detail after the expected
            // text; the message is passed in so a failure shows it.
            assertTrue(error.getMessage().startsWith(source.getAbsoluteFilePath() + testCase[1]), error.getMessage());
        }
    }

    @Test
    void reportsRulesThatCannotBeBuiltWithFileAndLine() throws Exception {
        String[][] cases = {
            { "  mail(\"m\"):\n  endmail\n", ":3:3: unknown rule kind 'mail'" },
            { "  dns(\"d\"):\n    lookup(any)\n    vendor(any)\n    detect()\n  enddns\n", ":5:5: unknown clause 'vendor'" },
            { "  sql(\"x\"):\n    vendor(any)\n    input(http)\n    protect()\n  endsql\n", ":3:3: missing clause 'injection(...)'" },
            { "  library(\"l\"):\n    load(\"/tmp/*\")\n  endlibrary\n", ":3:3: missing one of the clauses allow, detect, protect" },
            { "  patch(\"p\"):\n    function(\"A.run()V\")\n    location(entry)\n    protect()\n  endpatch\n", ":6:5: unknown clause 'protect'" },
            { "  dns(\"d\"):\n    lookup(any)\n    detect()\n    allow()\n  enddns\n", ":6:5: clauses 'detect' and 'allow' exclude each other" },
            { "  sql(\"x\"):\n    vendor(oracle, ansiquotes)\n    injection(successful-attempt)\n    input(http)\n    protect()\n  endsql\n",
                ":4:20: vendor oracle takes no option 'ansiquotes'" },
            { "  http(\"h\"):\n    xss()\n    protect()\n  endhttp\n", ":3:3: missing clause 'input(...)'" },
            { "  http(\"h\"):\n    uri(\"/a*b\")\n    session-fixation()\n    protect()\n  endhttp\n", ":4:9: '/a*b' may have a '*'" },
            { "  http(\"h\"):\n    input-validation(method, regex: \"[a\")\n    protect()\n  endhttp\n", ":4:37: invalid regex" },
            { "  socket(\"s\"):\n    accept(\"10.0.0.0/33\")\n    protect()\n  endsocket\n", ":4:12: mask length '33'" },
            { "  socket(\"s\"):\n    connect(\"10.0.0.1:80-70\")\n    protect()\n  endsocket\n", ":4:13: port range 80-70" },
            { "  marshal(\"m\"):\n    deserialize(java, rce)\n    protect(severity: urgent)\n  endmarshal\n", ":5:23: severity is" },
            { "  patch(\"p\"):\n    function(\"A/run()V\")\n  endpatch\n", ":4:14: 'A/run()V' is not a method" },
            { "  patch(\"p\"):\n    function(\"A.run()V\")\n    location(read: \"A.f\", line: 3)\n  endpatch\n",
                ":5:5: location takes only one kind of location" },
        };
        for (String[] testCase : cases) {
            ArmrSource source = source("app.armr", HEADER + testCase[0] + "endapp\n");
            // These texts parse, but their rules cannot be built, so the reader throws
            // InvalidArmrAppException, still carrying the file path and position.
            InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class, () -> read(source));
            assertEquals(source.getAbsoluteFilePath(), error.getFilePath());
            assertTrue(error.getMessage().startsWith(source.getAbsoluteFilePath() + testCase[1]), error.getMessage());
        }
    }

    @Test
    void leavesOutAFaultySourceAndKeepsTheOthers() throws Exception {
        String good = HEADER + "  dns(\"d\"):\n    lookup(any)\n    detect()\n  enddns\nendapp\n";
        ArmrSource first = source("first.armr", good);
        // An empty lookup() parses but leaves the DNS rule without a target, so only this source
        // fails.
        ArmrSource bad = source("bad.armr", good.replace("lookup(any)", "lookup()"));
        // Renaming the app and appending a second app gives this source two apps, named u and v.
        ArmrSource last = source("last.armr", good.replace("\"t\"", "\"u\"") + "app(\"v\"):\n  requires(version: 7.3)\nendapp\n");
        ArmrSourceArmrAppReader reader = new ArmrSourceArmrAppReader(Arrays.asList(first, bad, last));

        // The first readApps() call throws for the bad source, even though the other sources are
        // valid.
        InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class, reader::readApps);
        assertEquals(bad.getAbsoluteFilePath(), error.getFilePath());
        List<String> names = new ArrayList<>();
        // A second call on the same reader returns the apps of the two good sources in source
        // order, without the faulty one.
        for (ArmrApp app : reader.readApps()) {
            // Each entry joins the app name with its required version as a constant, e.g. "t 1.0".
            names.add(app.getAppName() + " " + app.getRequiredVersion().asConstant());
        }
        // A version the host does not support is refused per rule when the policy is applied.
        assertEquals(Arrays.asList("t 1.0", "u 1.0", "v 7.3"), names);
    }

    @Test
    void readsTheEntriesOfAZip() throws Exception {
        File zip = dir.resolve("policy.zip").toFile();
        // The stream is closed at the end of this block, which writes the zip's central directory
        // before ZipFile opens the file below.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("example.armr"));
            out.write(Files.readAllBytes(EXAMPLE.toPath()));
            out.putNextEntry(new ZipEntry("rules/bad.armr"));
            out.write("app(\"b\")".getBytes(StandardCharsets.UTF_8));
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            ArmrSource example = new ZipArmrSource(zipFile, zipFile.getEntry("example.armr"));
            ArmrSource bad = new ZipArmrSource(zipFile, zipFile.getEntry("rules/bad.armr"));
            // A zip source is named by the zip's absolute path, then "::", then the entry name.
            assertEquals(zip.getAbsolutePath() + "::rules/bad.armr", bad.getAbsoluteFilePath());
            // The faulty entry is listed first, so the error is thrown even though a good entry
            // follows.
            ArmrSourceArmrAppReader reader = new ArmrSourceArmrAppReader(Arrays.asList(bad, example));

            InvalidArmrSyntaxError error = assertThrows(InvalidArmrSyntaxError.class, reader::readApps);
            assertTrue(error.getMessage().startsWith(zip.getAbsolutePath() + "::rules/bad.armr:1:9: expected ':'"), error.getMessage());
            // The second call gives only the good entry's rules, and they equal those read from
            // the plain example file.
            assertEquals(rules(read(new FileArmrSource(EXAMPLE))), rules(reader.readApps()));
        }
    }

    @Test
    void rulesReadTwiceAreEqual() throws Exception {
        List<ArmrRule> once = rules(read(new FileArmrSource(EXAMPLE)));
        List<ArmrRule> twice = rules(read(new FileArmrSource(EXAMPLE)));
        // Rules read twice from the same text must be equal and hash alike, so rule equality
        // depends on content, not identity.
        assertEquals(once, twice);
        assertEquals(once.hashCode(), twice.hashCode());

        String text = new String(Files.readAllBytes(EXAMPLE.toPath()), StandardCharsets.UTF_8);
        // Changing only the gateway's port from 443 to 444 keeps the rule count and order but
        // should make that one rule unequal.
        List<ArmrRule> changed = rules(read(source("changed.armr", text.replace("\"203.0.113.10:443\"", "\"203.0.113.10:444\""))));
        assertEquals(once.size(), changed.size());
        for (int i = 0; i < once.size(); i++) {
            boolean gateway = "Payment gateway allowed".equals(once.get(i).getRuleName().toString());
            // Each rule other than the gateway must stay equal to its counterpart; the rule's text
            // is shown if the check fails.
            assertEquals(!gateway, once.get(i).equals(changed.get(i)), once.get(i).toString());
        }
        assertNotEquals(once, changed);
    }

    /**
     * Writes the text as UTF-8 under the given name in the temporary directory, replacing any
     * earlier file of that name, and wraps it as a file source.
     */
    private ArmrSource source(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return new FileArmrSource(file.toFile());
    }

    /**
     * Builds a reader over the one source and reads all its apps, passing on any error the reader
     * throws.
     */
    private static Collection<ArmrApp> read(ArmrSource source) throws Exception {
        return new ArmrSourceArmrAppReader(Arrays.asList(source)).readApps();
    }

    private static List<ArmrRule> rules(Collection<ArmrApp> apps) {
        List<ArmrRule> rules = new ArrayList<>();
        for (ArmrApp app : apps) {
            // hasNext() returns an ArmrBoolean, so the loop compares it with the TRUE constant
            // rather than using it as a Java boolean.
            for (ArmrRuleIterator it = app.getRuleIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                rules.add(it.next());
            }
        }
        return rules;
    }

    private static ArmrRule rule(List<ArmrRule> rules, String name) {
        for (ArmrRule rule : rules) {
            if (name.equals(rule.getRuleName().toString())) {
                return rule;
            }
        }
        // Fails the test rather than returning null, so a misnamed rule shows up at lookup.
        throw new AssertionError("no rule " + name);
    }

    private static ArmrObject first(ArmrList list) {
        return list.getObjectIterator().next();
    }

    private static List<String> texts(ArmrList list) {
        return texts(list.getObjectIterator());
    }

    /**
     * Every element must be an ArmrNamedValue; any other kind of element makes the cast throw
     * ClassCastException.
     */
    private static List<String> pairs(ArmrObjectIterator it) {
        List<String> pairs = new ArrayList<>();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrNamedValue pair = (ArmrNamedValue) it.next();
            pairs.add(pair.getName() + ": " + pair.getArmrObject());
        }
        return pairs;
    }

    private static List<String> texts(ArmrObjectIterator it) {
        List<String> texts = new ArrayList<>();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            // Each element is turned into its toString() text, which is how the tests compare
            // strings, numbers and constants alike.
            texts.add(it.next().toString());
        }
        return texts;
    }
}
