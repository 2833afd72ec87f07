/*
 * Runs the four execute variants of a JDBC PreparedStatement on a statement passed in as a plain
 * Object. Each method hands that object to a MegamorphicMethod built once per instance from a JVM
 * method descriptor. It calls the invoke variant that matches the descriptor's return type, so
 * results come back as primitives or Object without a cast.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Java implementation of the SQL {@link java.sql.PreparedStatement} access methods.
 * 
 */
public final class SqlPreparedStatementAccessImpl extends SqlPreparedStatementAccess
{
	private final MegamorphicMethod execute = SqlAccessUtils.forJavaOrJavaxSqlInterface(
		"java/sql/PreparedStatement.execute()Z"
	);
	private final MegamorphicMethod executeLargeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface(
		"java/sql/PreparedStatement.executeLargeUpdate()J"
	);
	private final MegamorphicMethod executeQuery = SqlAccessUtils.forJavaOrJavaxSqlInterface(
		"java/sql/PreparedStatement.executeQuery()Ljava/sql/ResultSet;"
	);
	private final MegamorphicMethod executeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface(
		"java/sql/PreparedStatement.executeUpdate()I"
	);

	@Override
	public boolean execute(Object preparedStatement) throws Exception
	{
		return execute.invokeBoolean(preparedStatement);
	}

	@Override
	public long executeLargeUpdate(Object preparedStatement) throws Exception
	{
		return executeLargeUpdate.invokeLong(preparedStatement);
	}

	@Override
	public Object executeQuery(Object preparedStatement) throws Exception
	{
		return executeQuery.invoke(preparedStatement);
	}

	@Override
	public int executeUpdate(Object preparedStatement) throws Exception
	{
		return executeUpdate.invokeInt(preparedStatement);
	}

}
