/*
 * Intercepts JDBC calls made through accessor singletons that take untyped targets. SQL strings
 * the tainter flags are checked by a backend before they are executed, batched or prepared, and
 * strings and objects read back from statements, result sets and LOBs are marked as tainted with a
 * database source. A checked call runs in this order: the taint test, fetching the backend (null
 * means pass-through), starting an event from the event cache (null means pass-through), vendor
 * detection on the connection, syntax verification, and then the real driver call. SQLExceptions
 * thrown by a checked call are given to the backend with their error code and then rethrown.
 * Prepared and callable statements built from tainted SQL have that SQL stored against the
 * statement object, so a later failed execution can be matched back to it.
 */
package valvirel.core.sql;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;

public class DefaultSQLTraps implements SQLTraps {

	/**
	 * Used only for the debug message written when vendor detection fails, so these failures are
	 * grouped with the other SQL injection logging.
	 */
	private static final LogCategory LOG_CATEGORY = LogCategory.SQLI;

	/**
	 * Makes both kinds of decision in this class: whether an incoming SQL string is tainted, which
	 * is the gate for every check, and what value to return in place of data read from the
	 * database.
	 */
	private final Tainter tainter;

	/**
	 * Event cache used around each checked call. A checked path runs only when startEvent returns
	 * non-null, and every event it starts is ended in a finally block. An exception from
	 * verification or from the driver therefore still ends the event.
	 */
	private final ThreadEventCache EVENTS = new ThreadEventCache();

	/**
	 * The backend is fetched from this provider on every call rather than once at construction. A
	 * null backend at call time turns any trap into a plain pass-through to the driver, even for
	 * tainted SQL.
	 */
	private final SQLIBackendProvider sqliBackendProvider;

	/**
	 * Builds the tainter with TaintSource.DATABASE, so every value re-tainted by the getter traps
	 * below is tagged as coming from the database.
	 */
	public DefaultSQLTraps(SQLIBackendProvider sqliBackendProvider,
			TaintingService taintingService, TaintDataFactory taintDataFactory) {
		this(sqliBackendProvider, Tainter.make(taintingService,
				TaintSource.DATABASE, taintDataFactory));
	}

	/**
	 * Takes a ready-made tainter, so the taint source and policy are whatever the caller
	 * configured; the other constructor delegates here.
	 */
	public DefaultSQLTraps(SQLIBackendProvider sqliBackendProvider,
			Tainter tainter) {
		this.tainter = tainter;
		this.sqliBackendProvider = sqliBackendProvider;
	}

	/**
	 * Called first in every statement and connection trap, before any taint test or backend
	 * lookup. A null target therefore fails with NullPointerException whether or not the SQL is
	 * tainted.
	 */
	private static void checkNull(Object target) {
		if (target == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Vendor detection runs before verifySyntaxMutation so the backend has a chance to cache the
	 * connection's vendor before it inspects the SQL. Any exception thrown by the verification
	 * propagates out of the calling trap, which then never reaches the driver call.
	 */
	private void verifyQueryAndApplyAction(SQLIBackend backend,
			QueryType queryType, String sql, Object connection)
			throws Exception {
		checkDatabaseProductName(connection);
		backend.verifySyntaxMutation(queryType, sql, connection);
	}

	/**
	 * Plain statements carry no SQL until execute time, so the connection needed for vendor
	 * detection is taken from the statement itself, and the query is checked as
	 * QueryType.STATEMENT.
	 */
	private void verifyNonPreparedQueryAndApplyAction(SQLIBackend backend,
			String sql, Object statement) throws Exception {
		verifyQueryAndApplyAction(backend, QueryType.STATEMENT, sql,
				SqlStatementAccess.get().getConnection(statement));
	}

	/**
	 * Passes a null URL, so if the vendor turns out to be unrecognized the URL is read from the
	 * connection's metadata instead.
	 */
	private void checkDatabaseProductName(Object connection) {
		checkDatabaseProductName(connection, null);
	}

	/**
	 * Does work only when the backend exists, autodetection is on, and the backend does not yet
	 * know this connection's vendor; closed connections are skipped. The product name is read from
	 * the connection metadata and mapped to a vendor, and the result is cached even when the
	 * mapping is null. Every exception thrown inside the lookup is swallowed and logged at debug
	 * level, so a metadata failure never breaks the JDBC call that triggered detection.
	 */
	@Override
	public void checkDatabaseProductName(Object connection,
			String urlOptional) {
		SQLIBackend backend = sqliBackendProvider.getSQLIBackend();
		if (backend == null) {
			// no backend -> do nothing by default
			return;
		}
		if (backend.isDatabaseVendorAutodetectionOn()
				&& !backend.isDatabaseVendorKnown(connection)) {
			try {
				if (SqlConnectionAccess.get().isClosed(connection)) {
					return;
				}
				Object databaseMetaData = SqlConnectionAccess.get().getMetaData(connection);
				String databaseProductName = SqlDatabaseMetaDataAccess.get().getDatabaseProductName(databaseMetaData);
				DatabaseVendor databaseVendor = DatabaseVendor
						.fromProductName(databaseProductName);
				backend.cacheDatabaseProductName(connection, databaseVendor);
				// When the product name maps to no known vendor, the backend is told about it
				// together with a URL to identify the database.
				if (databaseVendor == null) {
					// A caller-supplied URL is preferred; only when it is null is getURL called on
					// the metadata already fetched above.
					String url = (urlOptional != null) ? urlOptional
							: SqlDatabaseMetaDataAccess.get().getURL(databaseMetaData);
					backend.logUnknownDatabaseVendor(url, databaseProductName);
				}
			} catch (Exception ignore) {
				VMLog.debug(LOG_CATEGORY,
						"Failure while retrieving database product name");
			}
		}
	}

	/**
	 * Runs vendor detection as soon as a connection is handed out, so later checks on statements
	 * from this connection can find the vendor already cached. Failures from the data source
	 * itself propagate unchanged.
	 */
	@Override
	public Object getConnection(Object dataSource) throws Exception {
		Object connection = SqlDataSourceAccess.get().getConnection(dataSource);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Same as the no-argument variant; the credentials are passed to the data source as given.
	 */
	@Override
	public Object getConnection(Object dataSource, String user, String pass)
			throws Exception {
		Object connection = SqlDataSourceAccess.get().getConnection(dataSource, user, pass);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Batching runs no SQL, so only the pre-check is done: no event is started and no SQL error is
	 * inspected. If verification throws, the statement is never added to the batch.
	 */
	@Override
	public void addBatch(Object statement, String sql) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null) {
			this.verifyNonPreparedQueryAndApplyAction(backend,
					sql, statement);
		}
		SqlStatementAccess.get().addBatch(statement, sql);
	}

	/**
	 * Template for every plain-statement execute variant. The condition short-circuits left to
	 * right. For example, with tainted SQL and a non-null backend but a null result from
	 * startEvent, the else branch runs the driver call with no check at all. On the checked path,
	 * only exceptions the accessor recognises as SQLException are reported to the backend with
	 * their error code. The original exception is then rethrown unchanged, unless
	 * verifyForInvalidSQLQuery itself throws, in which case that exception replaces it.
	 */
	@Override
	public boolean execute(Object statement, String sql) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().execute(statement, sql);
		}
	}

	@Override
	public boolean execute(Object statement, String sql, int autoGeneratedKeys)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same flow as execute(statement, sql); the column index array is passed to the driver as
	 * given.
	 */
	@Override
	public boolean execute(Object statement, String sql, int[] columnIndexes)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same flow as execute(statement, sql); the column name array is passed to the driver as
	 * given.
	 */
	@Override
	public boolean execute(Object statement, String sql, String[] columnNames)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, columnNames);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().execute(statement, sql, columnNames);
		}
	}

	/**
	 * Same checked flow, returning the driver's result set object untouched. Values later read
	 * from it are tainted separately by the ResultSet_ getter traps.
	 */
	@Override
	public Object executeQuery(Object statement, String sql) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeQuery(statement, sql);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeQuery(statement, sql);
		}
	}

	/**
	 * Same checked flow as execute; the int update count from the driver is returned unchanged.
	 */
	@Override
	public int executeUpdate(Object statement, String sql) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeUpdate(statement, sql);
		}
	}

	@Override
	public int executeUpdate(Object statement, String sql, int autoGeneratedKeys)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same checked flow as executeUpdate(statement, sql), with the column indexes passed through.
	 */
	@Override
	public int executeUpdate(Object statement, String sql, int[] columnIndexes)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same checked flow as executeUpdate(statement, sql), with the column names passed through.
	 */
	@Override
	public int executeUpdate(Object statement, String sql, String[] columnNames)
			throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
		}
	}

	/**
	 * Same checked flow, for the long-count update variant.
	 */
	@Override
	public long executeLargeUpdate(Object statement, String sql) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
		}
	}

	@Override
	public long executeLargeUpdate(Object statement, String sql,
			int autoGeneratedKeys) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same checked flow as executeLargeUpdate(statement, sql), with the column indexes passed
	 * through.
	 */
	@Override
	public long executeLargeUpdate(Object statement, String sql,
			int[] columnIndexes) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same checked flow as executeLargeUpdate(statement, sql), with the column names passed
	 * through.
	 */
	@Override
	public long executeLargeUpdate(Object statement, String sql,
			String[] columnNames) throws Exception {
		checkNull(statement);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend,
						sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
				} catch (Exception e) {
					if (SQLExceptionAccess.get().isInstanceOf(e)) {
						backend.verifyForInvalidSQLQuery(sql,
								SQLExceptionAccess.get().getErrorCode(e));
					}
					throw e;
				}
			} finally {
				event.endEvent();
			}
		} else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
		}
	}

	/**
	 * A prepared statement carries no SQL argument here, so there is no taint test and no event;
	 * any check happened when the statement was prepared. The backend is fetched only after a
	 * failure, and it receives the statement object instead of SQL, so it can find the text
	 * recorded by storeTaintedSQL.
	 */
	@Override
	public boolean execute(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);
		try {
			return SqlPreparedStatementAccess.get().execute(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SQLIBackend backend = this.sqliBackendProvider
						.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
							SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}
			throw e;
		}
	}

	/**
	 * Same failure-only handling as execute(preparedStatement), for the long-count update.
	 */
	@Override
	public long executeLargeUpdate(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);
		try {
			return SqlPreparedStatementAccess.get().executeLargeUpdate(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SQLIBackend backend = this.sqliBackendProvider
						.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
							SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}
			throw e;
		}
	}

	/**
	 * Same failure-only handling as execute(preparedStatement); the result set is returned
	 * untouched.
	 */
	@Override
	public Object executeQuery(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);
		try {
			return SqlPreparedStatementAccess.get().executeQuery(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SQLIBackend backend = this.sqliBackendProvider
						.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
							SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}
			throw e;
		}
	}

	/**
	 * Same failure-only handling as execute(preparedStatement), for the int-count update.
	 */
	@Override
	public int executeUpdate(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);
		try {
			return SqlPreparedStatementAccess.get().executeUpdate(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SQLIBackend backend = this.sqliBackendProvider
						.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
							SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}
			throw e;
		}
	}

	/**
	 * String results are passed through taintForce, and the returned string is what the tainter
	 * hands back rather than the driver's value itself. Exceptions from the driver propagate
	 * without being inspected.
	 */
	@Override
	public String getNString(Object callableStatement, String columnName) throws Exception {
		return tainter.taintForce(SqlCallableStatementAccess.get().getNString(callableStatement, columnName));
	}

	@Override
	public String getNString(Object callableStatement, int columnIndex) throws Exception {
		return tainter.taintForce(SqlCallableStatementAccess.get().getNString(callableStatement, columnIndex));
	}

	/**
	 * Object results go through taint rather than taintForce. The value returned is the tainter's
	 * result for the object read by parameter name.
	 */
	@Override
	public Object CallableStatement_getObject(Object callableStatement, String parameterName) throws Exception {
		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName);
		return tainter.taint(returnValue);
	}

	@Override
	public Object CallableStatement_getObject(Object callableStatement, int parameterIndex) throws Exception {
		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex);
		return tainter.taint(returnValue);
	}

	/**
	 * The type map is passed to the driver untouched; only the resulting object is tainted.
	 */
	@Override
	public Object CallableStatement_getObject(Object callableStatement, String parameterName, Object map) throws Exception {
		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName, map);
		return tainter.taint(returnValue);
	}

	@Override
	public Object CallableStatement_getObject(Object callableStatement, int parameterIndex, Object map) throws Exception {
		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex, map);
		return tainter.taint(returnValue);
	}

	/**
	 * Same as getNString: the string read by parameter name goes through taintForce.
	 */
	@Override
	public String getString(Object callableStatement, String parameterName) throws Exception {
		String returnValue = SqlCallableStatementAccess.get().getString(callableStatement, parameterName);
		return tainter.taintForce(returnValue);
	}

	@Override
	public String getString(Object callableStatement, int parameterIndex) throws Exception {
		String returnValue = SqlCallableStatementAccess.get().getString(callableStatement, parameterIndex);
		return tainter.taintForce(returnValue);
	}

	/**
	 * Checked as QueryType.CALLABLE_STATEMENT against the connection given. Only after the driver
	 * has created the statement is the tainted SQL stored against it, so a failed prepare stores
	 * nothing. Untainted SQL, or a missing backend or event, skips both verification and storage.
	 */
	@Override
	public Object prepareCall(Object connection, String sql) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.CALLABLE_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareCall(connection, sql);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareCall(connection, sql);
		}
	}

	/**
	 * Same flow as prepareCall(connection, sql); the result set type and concurrency are passed
	 * through unchanged.
	 */
	@Override
	public Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.CALLABLE_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
		}
	}

	/**
	 * Same flow as prepareCall(connection, sql); the result set type, concurrency and holdability
	 * are passed through unchanged.
	 */
	@Override
	public Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.CALLABLE_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}
	}

	/**
	 * Same flow as prepareCall, but checked as QueryType.PREPARED_STATEMENT. The stored SQL is
	 * what the failure-only execute traps rely on to relate an error code back to a query.
	 */
	@Override
	public Object prepareStatement(Object connection, String sql) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql);
		}
	}

	@Override
	public Object prepareStatement(Object connection, String sql, int autoGeneratedKeys) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same flow as prepareStatement(connection, sql), with the column indexes passed through.
	 */
	@Override
	public Object prepareStatement(Object connection, String sql, int[] columnIndexes) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
		}
	}

	/**
	 * Same flow as prepareStatement(connection, sql), with the result set type and concurrency
	 * passed through.
	 */
	@Override
	public Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
		}
	}

	/**
	 * Same flow as prepareStatement(connection, sql), with the type, concurrency and holdability
	 * passed through.
	 */
	@Override
	public Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}
	}

	/**
	 * Same flow as prepareStatement(connection, sql), with the column names passed through.
	 */
	@Override
	public Object prepareStatement(Object connection, String sql, String[] columnNames) throws Exception {
		checkNull(connection);
		SQLIBackend backend;
		ThreadEvent event;
		if (this.tainter.isStringTainted(sql)
				&& (backend = this.sqliBackendProvider
						.getSQLIBackend()) != null
				&& (event = EVENTS.startEvent()) != null) {
			try {
				this.verifyQueryAndApplyAction(backend,
						QueryType.PREPARED_STATEMENT, sql, connection);
				Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
				backend.storeTaintedSQL(statement, sql);
				return statement;
			} finally {
				event.endEvent();
			}
		} else {
			return SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
		}
	}

	/**
	 * Every column value read from a result set as a string goes through taintForce, whether it is
	 * looked up by index or by name.
	 */
	@Override
	public String ResultSet_getNString(Object resultSet, int columnIndex) throws Exception {
		return tainter.taintForce(SqlResultSetAccess.get().getNString(resultSet, columnIndex));
	}

	@Override
	public String ResultSet_getNString(Object resultSet, String columnName) throws Exception {
		return tainter.taintForce(SqlResultSetAccess.get().getNString(resultSet, columnName));
	}

	/**
	 * Same string tainting, for a column read with getString by index.
	 */
	@Override
	public String ResultSet_getString(Object resSet, int id) throws Exception {
		return tainter.taintForce(SqlResultSetAccess.get().getString(resSet, id));
	}

	@Override
	public String ResultSet_getString(Object resSet, String name) throws Exception {
		return tainter.taintForce(SqlResultSetAccess.get().getString(resSet, name));
	}

	/**
	 * Array and object column values go through taint rather than taintForce, and the tainter's
	 * result is returned.
	 */
	@Override
	public Object ResultSet_getArray(Object resSet, int id) throws Exception {
		Object result = SqlResultSetAccess.get().getArray(resSet, id);
		return tainter.taint(result);
	}

	@Override
	public Object ResultSet_getObject(Object resSet, int id) throws Exception {
		return tainter.taint(SqlResultSetAccess.get().getObject(resSet, id));
	}

	@Override
	public Object ResultSet_getArray(Object resSet, String columnLabel) throws Exception {
		Object result = SqlResultSetAccess.get().getArray(resSet, columnLabel);
		return tainter.taint(result);
	}

	@Override
	public Object ResultSet_getObject(Object resSet, String columnLabel) throws Exception {
		return tainter.taint(SqlResultSetAccess.get().getObject(resSet, columnLabel));
	}

	/**
	 * The position and length are passed to the CLOB accessor unchanged; only the returned
	 * substring is tainted.
	 */
	@Override
	public String getSubString(Object clob, long position, int length) throws Exception {
		return tainter.taintForce(SqlClobAccess.get().getSubString(clob, position, length));
	}

	/**
	 * Same as the CLOB variant, using the NClob accessor's getSubstring.
	 */
	@Override
	public String getSubStringNclob(Object nclob, long position, int length) throws Exception {
		return tainter.taintForce(SqlNClobAccess.get().getSubstring(nclob, position, length));
	}

	/**
	 * The whole SQLXML content read as a string is force-tainted before it is returned.
	 */
	@Override
	public String getStringSQLXML(Object sqlXml) throws Exception {
		return tainter.taintForce(SqlXmlAccess.get().getString(sqlXml));
	}

}
