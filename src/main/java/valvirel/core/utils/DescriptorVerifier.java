/*
 * Splits symbols of the form owner.name(descriptor) or owner.name by index arithmetic. When
 * REFLECTION or the given self-test is enabled, it checks them and reports problems to that
 * self-test rather than throwing to the caller.
 */
package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

public final class DescriptorVerifier {

  static boolean isTestingEnabled(BuiltInSelfTest bist) {
    return BuiltInSelfTest.REFLECTION.isEnabled() || bist.isEnabled();
  }

  public static void testMethodDescriptor(BuiltInSelfTest bist, String symbol) {

    if (!isTestingEnabled(bist)) return;

    // Catching Throwable also turns ASM parsing errors on a malformed descriptor into a self-test
    // report.
    try {
      final String methodDesc = getMethodDescriptor(symbol);
      final Type[] args = Type.getArgumentTypes(methodDesc);
      for (Type next : args) {
        testType(bist, symbol, next);
      }
      final Type returnType = Type.getReturnType(methodDesc);
      testType(bist, symbol, returnType);
    } catch (Throwable failed) {
      bist.fail(failed, "invalid descriptor '" + symbol + "'");
    }
  }

  public static void testFieldDescriptor(BuiltInSelfTest bist, String symbol) {

    if (!isTestingEnabled(bist)) return;

    try {
      getClassName(symbol);
      getFieldName(symbol);
    } catch (Throwable failed) {
      bist.fail(failed, "invalid descriptor '" + symbol + "'");
    }
  }

  static String getFieldName(String symbol) {
    return substring(symbol, dotIndex(symbol) + 1, symbol.length());
  }

  static String getMethodName(String symbol) {
    return substring(symbol, dotIndex(symbol) + 1, descIndex(symbol));
  }

  static String getMethodDescriptor(String symbol) {
    return substring(symbol, descIndex(symbol), symbol.length());
  }

  static String getClassName(String symbol) {
    return substring(symbol, 0, dotIndex(symbol)).replace('/', '.');
  }

  private static void testType(BuiltInSelfTest bist, String symbol, Type type) {
    while (type.getSort() == Type.ARRAY) type = type.getElementType();
    if (type.getSort() == Type.OBJECT) {
      final String desc = type.getDescriptor();
      if (!desc.startsWith("L") || !desc.endsWith(";")) bist.fail("invalid descriptor '" + symbol + "'");
    }
  }

  private static int dotIndex(String symbol) {
    // The first dot ends the owner, so owners must use slashes; a dot at index 0, or no dot at
    // all, fails.
    final int dotIndex = symbol.indexOf('.');
    if (dotIndex > 0) return dotIndex;
    throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
  }

  private static int descIndex(String symbol) {
    final int descIndex = symbol.indexOf('(');
    if (descIndex > 0) return descIndex;
    throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
  }

  static String substring(String symbol, int startIndex, int endIndex) {
    try {
      return symbol.substring(startIndex, endIndex);
    } catch (StringIndexOutOfBoundsException failed) {
      // Index errors, such as a '(' placed before the dot, become REFLECTION failures.
      throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(symbol);
    }
  }
}
