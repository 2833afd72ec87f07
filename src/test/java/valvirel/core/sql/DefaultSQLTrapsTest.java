/*
 * Tests DefaultSQLTraps against JDBC driver objects made as dynamic proxies. A one-time setup
 * installs the module support and SQL access types that the traps call through. The traps get a
 * backend supplier that returns null, a no-op tainting service and no taint data factory, so the
 * tests check only how calls reach the driver. That covers reading NClob text, obtaining
 * connections and passing driver failures back to the caller.
 */
package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.env.ModuleSupport;
import valvirel.core.tainting.NoopTaintingService;

/**
 * The SQL traps reach the driver through the access types, which resolve the JDBC interfaces by
 * name in the loader of each driver object.
 */
class DefaultSQLTrapsTest {

    /**
     * The supplier returns null and the tainting service does nothing, so these traps only forward
     * calls to the driver objects.
     */
    private final DefaultSQLTraps traps = new DefaultSQLTraps(() -> null, NoopTaintingService.INSTANCE, null);

    /**
     * Runs once for the class; each access type is installed only if missing, so ones installed by
     * other tests in the same JVM are kept.
     */
    @BeforeAll
    static void installAccess() {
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
        if (SqlPreparedStatementAccess.get() == null) {
            SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
        }
        if (SqlDataSourceAccess.get() == null) {
            SqlDataSourceAccess.install(new SqlDataSourceAccess());
        }
        if (SqlNClobAccess.get() == null) {
            SqlNClobAccess.install(new SqlNClobAccess());
        }
    }

    @Test
    void nclobTextIsReadThroughTheMethodItInheritsFromClob() throws Exception {
        // Answers "bcd" only for getSubString with position 2 as a long and length 3; any other
        // call or argument gives null and fails the assertion.
        final NClob nclob = driverObject(NClob.class, (proxy, method, args) ->
                "getSubString".equals(method.getName()) && Long.valueOf(2).equals(args[0]) && Integer.valueOf(3).equals(args[1])
                        ? "bcd" : null);

        assertEquals("bcd", traps.getSubStringNclob(nclob, 2, 3));
    }

    @Test
    void dataSourceHandsOutTheDriversConnection() throws Exception {
        final Connection connection = driverObject(Connection.class, (proxy, method, args) -> null);
        // Every getConnection overload, with or without credentials, returns the same driver
        // connection.
        final DataSource dataSource = driverObject(DataSource.class, (proxy, method, args) ->
                "getConnection".equals(method.getName()) ? connection : null);

        assertSame(connection, traps.getConnection(dataSource));
        // assertSame shows that both overloads return the driver's own connection object, not a
        // wrapper around it.
        assertSame(connection, traps.getConnection(dataSource, "user", "secret"));
    }

    @Test
    void driverFailureReachesTheCallerUnchanged() {
        final SQLException failure = new SQLException("table missing", "42S02", 1146);
        // Throws the same exception from every method, whichever one the trap calls.
        final PreparedStatement statement = driverObject(PreparedStatement.class, (proxy, method, args) -> {
            throw failure;
        });

        // assertSame shows that the very exception the driver threw reaches the caller, not a
        // wrapped one.
        assertSame(failure, assertThrows(SQLException.class, () -> traps.executeQuery(statement)));
        assertEquals(1146, SQLExceptionAccess.get().getErrorCode(failure));
    }

    /**
     * Proxies are defined in the test's class loader, where the access types resolve the JDBC
     * interfaces by name.
     */
    private static <T> T driverObject(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(DefaultSQLTrapsTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
