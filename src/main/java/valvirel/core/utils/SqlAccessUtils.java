/*
 * Builds a MegamorphicMethod for the named symbol, tied to BuiltInSelfTest.SQL and the loader from
 * Access.getPlatformLoader().
 */
package valvirel.core.utils;

import valvirel.core.access.Access;
import valvirel.core.logging.BuiltInSelfTest;

public class SqlAccessUtils {
    public static <V> MegamorphicMethod<V> forJavaOrJavaxSqlInterface(String symbol) {
        return new MegamorphicMethod<>(BuiltInSelfTest.SQL, Access.getPlatformLoader(), symbol);
    }
}
