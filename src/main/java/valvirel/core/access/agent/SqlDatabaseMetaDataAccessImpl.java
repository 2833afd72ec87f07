/*
 * Implements SqlDatabaseMetaDataAccess with two dispatchers resolved from DatabaseMetaData
 * descriptors, one for the database product name and one for the connection URL. Each method
 * passes the metadata object straight to its dispatcher and returns the String it yields.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * An implementation of {@code SqlDatabaseMetaDataAccess} to be installed by the runtime agent.
 */
public final class SqlDatabaseMetaDataAccessImpl extends SqlDatabaseMetaDataAccess
{
    private final MegamorphicMethod<String> getDatabaseProductName = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/DatabaseMetaData.getDatabaseProductName()Ljava/lang/String;");

    /**
     * The descriptor ()Ljava/lang/String; marks a method with no parameters that returns a String.
     */
    private final MegamorphicMethod<String> getURL = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/DatabaseMetaData.getURL()Ljava/lang/String;");

    @Override
    public String getDatabaseProductName(Object databaseMetaData)
    {
        return getDatabaseProductName.invokeString(databaseMetaData);
    }

    @Override
    public String getURL(Object databaseMetaData)
    {
        // invokeString is given only the target, with no argument array, because getURL takes no
        // parameters.
        return getURL.invokeString(databaseMetaData);
    }
}
