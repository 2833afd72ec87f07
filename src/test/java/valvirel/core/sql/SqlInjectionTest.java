package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renlera.api.sql.ArmrSql;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.env.ModuleSupport;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.tainting.AgentTainting;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.SQLTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.utils.UnsafeUtils;

/**
 * JDBC calls of the application reach the SQL hooks, with the SQL rules read from ARMR text into
 * the backend and the tainting service the agent builds: values read from the database are
 * tainted, carried into queries by string concatenation, and a query whose tainted part changes
 * its syntax, or fails in the database, is stopped as the rule says.
 */
class SqlInjectionTest {

    private static final String INJECTION = "x' OR '1'='1";

    private static TaintingService taint;

    /**
     * The rules of the running test; the hooks ask it for the SQL injection backend.
     */
    private static SqlBackend backend;

    private final List<ArmrRuleEvent> events = new ArrayList<>();
    private final List<String> executed = new ArrayList<>();
    private String productName = "MySQL";
    private SQLException failure;

    @BeforeAll
    static void installHooks() throws Exception {
        taint = AgentTainting.install();
        ModuleSupport.install(new ModuleSupport() {
            @Override
            protected void addOpensForJREImpl(String[] packageNames) {
            }

            @Override
            protected void addOpensForClassImpl(Class<?> clazz) {
            }
        });
        if (SQLExceptionAccess.get() == null) {
            SQLExceptionAccess.install(new SQLExceptionAccessImpl());
        }
        if (SqlStatementAccess.get() == null) {
            SqlStatementAccess.install(new SqlStatementAccessImpl());
        }
        if (SqlPreparedStatementAccess.get() == null) {
            SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
        }
        if (SqlConnectionAccess.get() == null) {
            SqlConnectionAccess.install(new SqlConnectionAccessImpl());
        }
        if (SqlDatabaseMetaDataAccess.get() == null) {
            SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
        }
        if (SqlResultSetAccess.get() == null) {
            SqlResultSetAccess.install(new SqlResultSetAccessImpl());
        }
        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated and its field set as its constructor would.
        final Object impl = UnsafeUtils.allocateInstance(SqlTrampolineImpl.class);
        final Field traps = SqlTrampolineImpl.class.getDeclaredField("sqlTraps");
        traps.setAccessible(true);
        traps.set(impl, new DefaultSQLTraps(() -> backend.getSQLIBackend(), taint, TaintDataFactory.createFactoryForDisabledMetadata()));
        final Field field = SQLTrampoline.class.getDeclaredField("impl");
        field.setAccessible(true);
        field.set(null, impl);
    }

    /**
     * Unlinking the rules switches their taint sources off again.
     */
    @AfterEach
    void unlinkRules() {
        backend.applyRules(Collections.emptyList());
    }

    @Test
    void taintedValueThatChangesTheQuerySyntaxIsNotRun() throws Throwable {
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n");
        final Statement statement = statement(connection());

        SQLTrampoline.Statement_executeQuery(statement, byName(fromDatabase("alice")));
        final String query = byName(fromDatabase(INJECTION));
        final SQLException refused = assertThrows(SQLException.class, () -> SQLTrampoline.Statement_executeQuery(statement, query));

        assertEquals("Attempted to execute a query with one or more bad parameters.", refused.getMessage());
        assertEquals(List.of("SELECT * FROM users WHERE name='alice'"), executed);
        final Map<String, String> event = executions().get(0);
        assertEquals(INJECTION, event.get("msg"));
        assertEquals("mysql", event.get("databaseVendor"));
        assertEquals(query, event.get("sql"));
        assertEquals("_".repeat(32) + "D".repeat(12) + "_", event.get("sqlTaintPattern"));
    }

    @Test
    void detectReportsAndAnActionWithAResponseEndsTheRequest() throws Throwable {
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    detect(severity: High)\n");
        SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(INJECTION)));
        assertEquals(1, executed.size());
        assertEquals("detect", executions().get(0).get("act"));

        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n"
                + "    protect(severity: High, http-response: new-response, code: 403)\n");
        final String query = byName(fromDatabase(INJECTION));
        final UncatchableThrowable block = assertThrows(UncatchableThrowable.class,
                () -> SQLTrampoline.Statement_executeQuery(statement(connection()), query));
        assertEquals("SQLi", block.getRuleCause().getRuleName().toString());
        assertEquals(1, executed.size());
    }

    @Test
    void vendorAnyVerifiesWithTheSyntaxOfTheConnectedProduct() throws Throwable {
        rules("vendor(any)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n");
        productName = "PostgreSQL";
        final String query = byName(fromDatabase(INJECTION));
        assertThrows(SQLException.class, () -> SQLTrampoline.Statement_executeQuery(statement(connection()), query));
        assertEquals("postgres", executions().get(0).get("databaseVendor"));

        // A product with no syntax of its own is reported once for its url; its queries run.
        productName = "H2";
        final Statement statement = statement(connection());
        SQLTrampoline.Statement_executeQuery(statement, byName(fromDatabase(INJECTION)));
        SQLTrampoline.Statement_executeQuery(statement, byName(fromDatabase(INJECTION)));
        assertEquals(2, executed.size());
        assertEquals(List.of("Unknown database vendor 'H2', queries of this database are not verified"), reasons(CefEventType.EXECUTE_RULE));
    }

    @Test
    void queriesTheRuleOrTheAllowListLetThroughRun() throws Throwable {
        rules("vendor(mysql)\n    injection(successful-attempt, permit: query-provided)\n    input(database)\n    protect(severity: High)\n");
        final String wholeQuery = fromDatabase("SELECT * FROM users WHERE name='" + INJECTION + "'");
        SQLTrampoline.Statement_executeQuery(statement(connection()), wholeQuery);

        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n", "OR '1'");
        SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(INJECTION)));

        assertEquals(2, executed.size());
        assertTrue(executions().isEmpty());
    }

    @Test
    void databaseValuesAreTaintedOnlyForRulesThatNameTheDatabase() throws Throwable {
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(http)\n    protect(severity: High)\n");

        SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(INJECTION)));

        assertEquals(1, executed.size());
    }

    @Test
    void taintedQueryThatFailsInTheDatabaseEndsWithAnUncatchableThrowable() throws Throwable {
        rules("vendor(any)\n    injection(failed-attempt)\n    input(database)\n    protect(severity: High)\n");
        failure = new SQLException("syntax error", "42000", 1064);
        final Connection connection = connection();
        final String query = byName(fromDatabase("bad'q"));

        assertThrows(UncatchableThrowable.class, () -> SQLTrampoline.Statement_executeQuery(statement(connection), query));
        // A prepared statement keeps its tainted text for the failure of a later execution.
        final Object prepared = SQLTrampoline.Connection_prepareStatement(connection, query);
        assertThrows(UncatchableThrowable.class, () -> SQLTrampoline.PreparedStatement_executeQuery(prepared));
        // The failure of an untainted query reaches the application.
        assertSame(failure, assertThrows(SQLException.class,
                () -> SQLTrampoline.Statement_executeQuery(statement(connection), "SELECT * FROM users WHERE name='bad'q'")));

        final Map<String, String> event = executions().get(0);
        assertEquals("Error Code: 1064 in 'SELECT * FROM users WHERE name='_____'", event.get("msg"));
        assertEquals(query, event.get("sql"));
        assertEquals(2, executions().size());
    }

    @Test
    void aFailedAttemptRuleActsOnlyOnTaintFromItsInputs() throws Throwable {
        rules("vendor(any)\n    injection(failed-attempt)\n    input(http)\n    protect(severity: High)\n  endsql\n"
                + "  sql(\"Database values\"):\n    vendor(any)\n    injection(successful-attempt)\n    input(database)\n    detect(severity: High)\n");
        failure = new SQLException("no such table", "42S02", 1146);
        final String fromDatabase = byName(fromDatabase("alice"));
        final String fromRequest = byName(Tainter.make(taint, TaintSource.HTTP_SERVLET, TaintDataFactory.createFactoryForDisabledMetadata()).taint("alice"));

        assertSame(failure, assertThrows(SQLException.class, () -> SQLTrampoline.Statement_executeQuery(statement(connection()), fromDatabase)));
        assertThrows(UncatchableThrowable.class, () -> SQLTrampoline.Statement_executeQuery(statement(connection()), fromRequest));
        assertEquals(1, executions().size());
    }

    @Test
    void rulesTheStorageCannotHoldAreRefused() throws Throwable {
        rules("vendor(mysql)\n    injection(failed-attempt)\n    input(database)\n    protect(severity: High)\n");
        rules("vendor(any)\n    injection(failed-attempt, permit: query-provided)\n    input(database)\n    protect(severity: High)\n");
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n  endsql\n"
                + "  sql(\"SQLi again\"):\n    vendor(oracle)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n");

        assertEquals(List.of("Database vendor mysql is not supported",
                "permit paremeter is only supported in a \"successful-attempt\" injection case",
                "Rule duplicate, duplicate failed-attempt or successful-attempt rule detected"), reasons(CefEventType.LINK_RULE));
        // The first rule stays in force.
        assertThrows(SQLException.class, () -> SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(INJECTION))));
        assertEquals("mysql", executions().get(0).get("databaseVendor"));
    }

    /**
     * Each vendor's syntax finds the quote that ends the literal early, and passes one that is
     * doubled inside it; MySQL also reads a backslash escape unless the rule turns it off.
     */
    @Test
    void everyVendorSyntaxFindsTheQuoteThatEndsTheLiteral() throws Throwable {
        for (String vendor : List.of("oracle", "mysql", "mariadb", "mssql", "db2", "sybase", "postgres")) {
            rules("vendor(" + vendor + ")\n    injection(successful-attempt)\n    input(database)\n    detect(severity: High)\n");
            SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(INJECTION)));
            SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase("O''Brien")));
            assertEquals(List.of(vendor), vendors(), vendor);
            events.clear();
        }
        final String escaped = "a\\' OR 1=1 -- ";
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    detect(severity: High)\n");
        SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(escaped)));
        assertTrue(executions().isEmpty());
        rules("vendor(mysql, nobackslashescapes)\n    injection(successful-attempt)\n    input(database)\n    detect(severity: High)\n");
        SQLTrampoline.Statement_executeQuery(statement(connection()), byName(fromDatabase(escaped)));
        assertEquals(List.of("mysql"), vendors());
    }

    /**
     * A MySQL literal that ends the query before trailing blanks, and a hex number, are read as
     * one token each, so the queries run.
     */
    @Test
    void mysqlQueriesWithATrailingBlankOrAHexNumberRun() throws Throwable {
        rules("vendor(mysql)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n");
        final Statement statement = statement(connection());

        SQLTrampoline.Statement_executeQuery(statement, concat("SELECT * FROM users WHERE name='\u0001' ", fromDatabase("alice")));
        SQLTrampoline.Statement_executeQuery(statement, concat("SELECT * FROM users WHERE id=\u0001", fromDatabase("0x1F")));

        assertEquals(List.of("SELECT * FROM users WHERE name='alice' ", "SELECT * FROM users WHERE id=0x1F"), executed);
    }

    /**
     * A Transact-SQL hex number is one token, and a name that ends the query with a dot is read to
     * its end, so the queries run.
     */
    @Test
    void transactSqlQueriesWithAHexNumberOrATrailingDotRun() throws Throwable {
        rules("vendor(mssql)\n    injection(successful-attempt)\n    input(database)\n    protect(severity: High)\n");
        productName = "Microsoft SQL Server";
        final Statement statement = statement(connection());

        SQLTrampoline.Statement_executeQuery(statement, concat("SELECT * FROM users WHERE id=\u0001", fromDatabase("0x1F")));
        SQLTrampoline.Statement_executeQuery(statement, concat("SELECT * FROM \u0001", fromDatabase("[dbo].")));

        assertEquals(List.of("SELECT * FROM users WHERE id=0x1F", "SELECT * FROM [dbo]."), executed);
    }

    /**
     * The value as the application reads it from a result set.
     */
    private String fromDatabase(String value) throws Exception {
        return SQLTrampoline.ResultSet_getString(driverObject(ResultSet.class, (proxy, method, args) -> value), 1);
    }

    /**
     * The query as compiled string concatenation builds it, through the call site the rewritten
     * class bootstraps.
     */
    private static String byName(String name) throws Throwable {
        return concat("SELECT * FROM users WHERE name='\u0001'", name);
    }

    private static String concat(String recipe, String value) throws Throwable {
        return (String) StringConcatFactoryTrampoline.makeConcatWithConstants(MethodHandles.lookup(), "makeConcatWithConstants",
                MethodType.methodType(String.class, String.class), recipe)
                .getTarget().invokeExact(value);
    }

    private Connection connection() {
        final DatabaseMetaData metaData = driverObject(DatabaseMetaData.class, (proxy, method, args) ->
                "getDatabaseProductName".equals(method.getName()) ? productName : "jdbc:test:" + productName);
        return driverObject(Connection.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getMetaData":
                return metaData;
            case "isClosed":
                return false;
            case "prepareStatement":
                return driverObject(PreparedStatement.class, (statement, call, none) -> execute((String) args[0]));
            case "toString":
                return productName;
            default:
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private Statement statement(Connection connection) {
        return driverObject(Statement.class, (proxy, method, args) ->
                "getConnection".equals(method.getName()) ? connection : execute((String) args[0]));
    }

    private Object execute(String sql) throws SQLException {
        if (failure != null) {
            throw failure;
        }
        executed.add(sql);
        return null;
    }

    private List<Map<String, String>> executions() {
        final List<Map<String, String>> executions = new ArrayList<>();
        for (ArmrRuleEvent event : events) {
            if (event.getEventType() == CefEventType.EXECUTE_RULE && !event.getSystemExtensions().containsKey("reason")) {
                executions.add(event.getSystemExtensions());
            }
        }
        return executions;
    }

    private List<String> vendors() {
        final List<String> vendors = new ArrayList<>();
        executions().forEach(event -> vendors.add(event.get("databaseVendor")));
        return vendors;
    }

    private List<String> reasons(CefEventType type) {
        final List<String> reasons = new ArrayList<>();
        for (ArmrRuleEvent event : events) {
            if (event.getEventType() == type && event.getSystemExtensions().containsKey("reason")) {
                reasons.add(event.getSystemExtensions().get("reason"));
            }
        }
        return reasons;
    }

    private void rules(String sqlRule, String... allowedPayloads) throws Exception {
        if (backend != null) {
            backend.applyRules(Collections.emptyList());
        }
        final ArmrRuleEventService eventService = new ArmrRuleEventService() {
            @Override
            public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
                events.add(event);
            }
        };
        backend = new SqlBackend(false, new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, eventService), taint, taint,
                TextMatcherBySubstringCaseSensitive.make(allowedPayloads));
        backend.applyRules(ArmrTestPolicy.rules(ArmrSql.class, "  sql(\"SQLi\"):\n    " + sqlRule + "  endsql\n"));
    }

    private static <T> T driverObject(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SqlInjectionTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
