/*
 * Implements SqlCallableStatementAccess by sending each getter to a dispatcher resolved from a
 * CallableStatement method descriptor. Each overridden method picks its field by parameter types,
 * an int index or a String name, optionally followed by a type map, and passes the statement and
 * arguments through unchanged. String results come from invokeString, Object results from invoke.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * An implementation of {@code SqlCallableStatementAccess} to be installed by the runtime agent.
 */
public final class SqlCallableStatementAccessImpl extends SqlCallableStatementAccess
{
    private final MegamorphicMethod<String> getNString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(I)Ljava/lang/String;");
    private final MegamorphicMethod<String> getNString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");
    private final MegamorphicMethod<Object> getObject_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(Ljava/lang/String;)Ljava/lang/Object;");
    private final MegamorphicMethod<Object> getObject_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(I)Ljava/lang/Object;");
    /**
     * These two descriptors add a java.util.Map after the index or name, matching the getObject
     * overloads that take a type map.
     */
    private final MegamorphicMethod<Object> getObject_StringMap = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Object;");
    private final MegamorphicMethod<Object> getObject_IntMap = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(ILjava/util/Map;)Ljava/lang/Object;");
    private final MegamorphicMethod<String> getString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getString(Ljava/lang/String;)Ljava/lang/String;");
    private final MegamorphicMethod<String> getString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getString(I)Ljava/lang/String;");

    @Override
    public String getNString(Object callableStatement, int parameterIndex)
    {
        return getNString_Int.invokeString(callableStatement, parameterIndex);
    }

    @Override
    public String getNString(Object callableStatement, String parameterName)
    {
        return getNString_String.invokeString(callableStatement, parameterName);
    }

    @Override
    public Object getObject(Object callableStatement, int parameterIndex)
    {
        return getObject_Int.invoke(callableStatement, parameterIndex);
    }

    /**
     * The map is typed Object here, so any value reaches the dispatcher without a compile-time
     * check that it is a Map.
     */
    @Override
    public Object getObject(Object callableStatement, int parameterIndex, Object map)
    {
        return getObject_IntMap.invoke(callableStatement, parameterIndex, map);
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName)
    {
        return getObject_String.invoke(callableStatement, parameterName);
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName, Object map)
    {
        return getObject_StringMap.invoke(callableStatement, parameterName, map);
    }

    /**
     * Despite its name the int argument is an index, and it is routed to the (I) descriptor
     * through getString_Int.
     */
    @Override
    public String getString(Object callableStatement, int parameterName)
    {
        return getString_Int.invokeString(callableStatement, parameterName);
    }

    @Override
    public String getString(Object callableStatement, String parameterName)
    {
        // A String argument selects the (Ljava/lang/String;) descriptor instead.
        return getString_String.invokeString(callableStatement, parameterName);
    }
}
