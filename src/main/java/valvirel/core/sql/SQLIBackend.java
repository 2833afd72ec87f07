/*
 * Decides whether tainted SQL contains injected syntax and reacts according to the configured
 * rules. On the successful-attempt path, a vendor-specific verifier is chosen, either from the
 * vendor cached for the connection or from the rule's fixed vendor. That verifier scans the
 * tainted ranges, and a hit is logged and, in protect mode, stops the query. On the failed-attempt
 * path, a database error is reported when the statement's stored SQL carries taint. Statement SQL
 * and connection vendors sit in static maps shared by every instance, so storeTaintedSQL and
 * cacheDatabaseProductName must run before the lookups that read them.
 */
package valvirel.core.sql;

import renlera.api.core.ArmrActionWithAttribute;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.sqli.ArmrSqlRuleWrapper;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.events.cef.TaintPattern;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.utils.ThrowableUtils;

public class SQLIBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.SQLI;

    /**
     * Static, so SQL stored through one backend instance is found by retrieveTaintedSQL on any
     * other.
     */
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();
    private static final int MAX_URLS_IN_CACHE = 32;
    /**
     * Holds up to 32 connection URLs whose vendor was unknown; logUnknownDatabaseVendor logs only
     * when adding the URL here returns true.
     */
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = new FixedSizeCache<String>(
            MAX_URLS_IN_CACHE);

    private final boolean isDebug;
    /**
     * The caller's map is kept as is, and getSQLSyntaxVerifier writes lazily created verifiers
     * into it.
     */
    private final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers;
    private final SqlRuleStorage sqlRulesStorage;
    private final TaintInformationService taintInformationService;
    /**
     * A detected tainted parameter that this matcher accepts is treated as no injection.
     */
    private final TextMatcherBySubstringCaseSensitive allowedSqliPayloads;

    public SQLIBackend(boolean isDebug, EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> initialVerifiers, SqlRuleStorage sqlRulesStorage, TaintInformationService ts, TextMatcherBySubstringCaseSensitive allowedSqliPayloads) {
        this.isDebug = isDebug;
        this.verifiers = initialVerifiers;
        this.sqlRulesStorage = sqlRulesStorage;
        this.taintInformationService = ts;
        this.allowedSqliPayloads = allowedSqliPayloads;
    }

    /**
     * No successful-attempt rule disables the check. A rule that permits provided queries skips
     * SQL whose taint data is fully tainted from its sources. A missing verifier logs an error and
     * lets the query through.
     */
    void verifySyntaxMutation(QueryType queryType, String checkedSql, Object connection) throws Exception {
        ArmrSqlRuleWrapper successfulAttemptRule = sqlRulesStorage.getSuccessfulAttemptRule();
        if (successfulAttemptRule == null) {
            return;
        }
        EnumSet<TaintSource> taintSources = successfulAttemptRule.getTaintSources();
        if (successfulAttemptRule.shouldPermitQueryProvided() &&
                TaintDataUtils.checkFullyTainted(taintInformationService.getTaintData(checkedSql), taintSources)) {
            return;
        }

        // With vendor "any" a connection that never had its vendor cached gets no verifier and
        // takes the error branch below.
        SQLSyntaxVerifier<?> verifier = getSQLSyntaxVerifier(successfulAttemptRule, connection);
        if (verifier == null) {
            VMLog.error(LOG_CATEGORY, "It was not possible to verify the SQL query executed on the connection: " + connection);
            return;
        }

        TaintedParamInfo result = verifier.verifyStatement(checkedSql, queryType, taintSources);
        // A null result means no tainted range was judged unsafe; otherwise it holds the first
        // unsafe parameter's text, which is then checked against the whitelist.
        if (result == null || isWhiteListedPayload(result.getTaintedParam())) {
            debugTaintedQuery("No SQLi detected in tainted query", checkedSql);
            return;
        }

        sqlRulesStorage.logSuccessfulAttemptEvent(result, verifier.getDatabaseVendor(), checkedSql);
        // The event is logged even in detect-only mode; only protect mode changes the outcome of
        // the query.
        if (successfulAttemptRule.isProtect()) {
            applyActionForSyntaxMutation(successfulAttemptRule, checkedSql);
        }
    }

    /**
     * Always ends by throwing. An action of type ArmrActionWithAttribute is wrapped with the rule
     * in UncatchableThrowable and rethrown unchecked. Any other action, or a return from that
     * call, ends in a SQLException.
     */
    protected void applyActionForSyntaxMutation(ArmrSqlRuleWrapper ruleWrapper, String sql) throws Exception {
        debugTaintedQuery("SQLi detected in tainted query", sql);
        if (ruleWrapper.getRule().getAction() instanceof ArmrActionWithAttribute) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(ruleWrapper.getRule()));
        }
        throw SQLExceptionAccess.get().newSQLException("Attempted to execute a query with one or more bad parameters.");
    }

    private boolean isWhiteListedPayload(String payload) {
        if (allowedSqliPayloads.matches(payload)) {
            if (this.isDebug) {
                VMLog.debug(LogCategory.SQLI, "Payload whitelisted: " + payload);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        return isDatabaseVendorAutodetectionOn(sqlRulesStorage.getSuccessfulAttemptRule());
    }

    /**
     * A statement never passed to storeTaintedSQL yields null here, which the overload below
     * ignores.
     */
    void verifyForInvalidSQLQuery(int errorCode, Object statement) {
        String sql = retrieveTaintedSQL(statement);
        verifyForInvalidSQLQuery(sql, errorCode);
    }

    /**
     * Reports only SQL carrying taint from one of the failed-attempt rule's sources; protect mode
     * then throws the rule wrapped in UncatchableThrowable.
     */
    void verifyForInvalidSQLQuery(String sql, int errorCode) {
        if (sql == null) {
            return;
        }

        ArmrSqlRuleWrapper rule = sqlRulesStorage.getFailedAttemptRule();
        if (rule == null) {
            return; // Disabled response
        }
        
        // As on the successful-attempt path, only taint from the rule's own sources counts.
        if (!TaintDataUtils.hasAnyOfTaintSouces(taintInformationService.getTaintData(sql), rule.getTaintSources())) {
            return;
        }
        sqlRulesStorage.logFailedAttemptEvent(sql, errorCode);
        if (rule.isProtect()) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(rule.getRule()));
        }
    }

    void storeTaintedSQL(Object statement, String sql) {
        STATEMENT_TAINTED_QUERIES.put(statement, sql);
    }

    String retrieveTaintedSQL(Object statement) {
        return STATEMENT_TAINTED_QUERIES.get(statement);
    }

    /**
     * Ignoring null keeps any earlier vendor for the connection, so isDatabaseVendorKnown does not
     * flip back to false.
     */
    void cacheDatabaseProductName(Object connection, DatabaseVendor databaseVendor) {
        if (databaseVendor == null) {
            return;
        }
        CONNECTION_PRODUCT_NAMES.put(connection, databaseVendor);
    }

    private DatabaseVendor retrieveDatabaseVendor(Object connection) {
        return CONNECTION_PRODUCT_NAMES.get(connection);
    }

    boolean isDatabaseVendorKnown(Object connection) {
        return retrieveDatabaseVendor(connection) != null;
    }

    private boolean cacheDBConnectionURL(String url) {
        boolean add;
        // The cache is static and shared by all instances, so additions are serialized on it.
        synchronized (DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
            add = DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(url);
        }
        return add;
    }

    void logUnknownDatabaseVendor(String url, String productName) {
        ArmrSqlRuleWrapper successfulAttemptRule = sqlRulesStorage.getSuccessfulAttemptRule();
        // Short-circuiting means the URL is cached only while a rule exists, so enabling a rule
        // later still logs a URL first seen without one.
        if (successfulAttemptRule == null ||
                successfulAttemptRule.getRule() == null ||
                !cacheDBConnectionURL(url)) {
            return;
        }
        sqlRulesStorage.logUnknownDbVendor(productName);
    }

    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(ArmrSqlRuleWrapper successfulAttemptRule, Object connection) {
        if (isDatabaseVendorAutodetectionOn(successfulAttemptRule)) {
            return getSQLSyntaxVerifier(retrieveDatabaseVendor(connection));
        } else {
            return getSQLSyntaxVerifier(DatabaseVendor.fromParameter(successfulAttemptRule.getVendor().getName().toString()));
        }
    }

    /**
     * The first use of a vendor creates its verifier with an empty settings array, so no
     * vendor-specific mode is on. The verifier is then stored for reuse. A vendor the factory does
     * not build yields null.
     */
    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor databaseVendor) {
        if (databaseVendor == null) {
            return null;
        }
        SQLSyntaxVerifier<?> sqlSyntaxVerifier = verifiers.get(databaseVendor);
        if (sqlSyntaxVerifier == null) {
            sqlSyntaxVerifier = SQLSyntaxVerifierFactory.getSyntaxVerifier(databaseVendor, new String[]{}, taintInformationService);
            verifiers.put(databaseVendor, sqlSyntaxVerifier);
        }
        return sqlSyntaxVerifier;
    }

    private static boolean isDatabaseVendorAutodetectionOn(ArmrSqlRuleWrapper successfulAttemptRule) {
        // The match is exact and case-sensitive: only the vendor name "any" turns on
        // autodetection.
        return successfulAttemptRule != null && "any".equals(successfulAttemptRule.getVendor().getName().toString());
    }

    /**
     * Logs nothing unless debug is on and the SQL is tainted; the second line shows the taint
     * pattern over the query's length.
     */
    private void debugTaintedQuery(String heading, String checkedSql) {
        if (!isDebug) {
            return;
        }
        if (!taintInformationService.isTainted(checkedSql)) {
            return;
        }
        VMLog.info(LOG_CATEGORY, heading + ": " + checkedSql);
        VMLog.info(LOG_CATEGORY, createTaintPattern(checkedSql));
    }

    String createTaintPattern(String checkedSql) {
        return TaintPattern.map(taintInformationService.getTaintData(checkedSql), StringUtils.length(checkedSql));
    }

}
