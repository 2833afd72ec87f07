package valvirel.core.access.agent;

import valvirel.core.access.SqlClobAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * An implementation of {@code SqlClobAccess} to be installed by the runtime agent.
 */
public final class SqlClobAccessImpl extends SqlClobAccess
{
    /**
     * The descriptor JI means a long position followed by an int length, which is the order
     * getSubString uses.
     */
    private final MegamorphicMethod<String> getSubString_LongInt = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

    @Override
    public String getSubString(Object clob, long pos, int length)
    {
        // The position and length are passed through unchanged, so their JDBC meaning applies,
        // including that Clob positions start at 1.
        return getSubString_LongInt.invokeString(clob, pos, length);
    }
}
