/*
 * Reads column values from a JDBC ResultSet passed in as a plain Object, either by column index
 * (1-based in JDBC) or by column label. Each getter forwards to one MegamorphicMethod field built
 * when the instance is created from a JVM descriptor. getString and getNString use invokeString.
 * The array and object getters use the untyped invoke and return the driver's result as Object.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Java implementation of the {@link SqlResultSetAccess} methods.
 * 
 */
public final class SqlResultSetAccessImpl extends SqlResultSetAccess
{
	private final MegamorphicMethod<String> 
		GET_N_STRING_BY_INDEX = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getNString(I)Ljava/lang/String;"
		),
		GET_N_STRING_BY_NAME = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;"
		);

	private final MegamorphicMethod<String>
		getString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getString(I)Ljava/lang/String;"
		),
		getString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getString(Ljava/lang/String;)Ljava/lang/String;"
		);
	/**
	 * Raw type, because these descriptors do not return String: getArray yields a java.sql.Array
	 * and getObject any Object, both handed back through the untyped invoke.
	 */
	private final MegamorphicMethod
		getArray_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getArray(I)Ljava/sql/Array;"
		),
		getObject_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getObject(I)Ljava/lang/Object;"
		),
		getArray_String = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getArray(Ljava/lang/String;)Ljava/sql/Array;"
		),
		getObject_String = SqlAccessUtils.forJavaOrJavaxSqlInterface(
			"java/sql/ResultSet.getObject(Ljava/lang/String;)Ljava/lang/Object;"
		);

	@Override
	public Object getArray(Object resultSet, int id)
	{
		return getArray_Int.invoke(resultSet, id);
	}

	@Override
	public Object getArray(Object resSet, String columnLabel)
	{
		return getArray_String.invoke(resSet, columnLabel);
	}

	@Override
	public String getNString(Object resultSet, int columnIndex)
	{
		return GET_N_STRING_BY_INDEX.invokeString(resultSet, columnIndex);
	}

	@Override
	public String getNString(Object resultSet, String columnName)
	{
		return GET_N_STRING_BY_NAME.invokeString(resultSet, columnName);
	}

	@Override
	public Object getObject(Object resultSet, int id)
	{
		return getObject_Int.invoke(resultSet, id);
	}

	@Override
	public Object getObject(Object resSet, String columnLabel)
	{
		return getObject_String.invoke(resSet, columnLabel);
	}

	@Override
	public String getString(Object resultSet, int id)
	{
		return getString_Int.invokeString(resultSet, id);
	}

	@Override
	public String getString(Object resultSet, String name)
	{
		return getString_String.invokeString(resultSet, name);
	}

}
