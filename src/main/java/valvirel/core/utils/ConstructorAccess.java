/*
 * Wraps one declared constructor, found by a symbol of owner, "<init>" and JVM descriptor, then
 * made accessible and invoked reflectively. Lookup and invocation failures are reported through a
 * BuiltInSelfTest category. The symbol is checked by DescriptorVerifier first. If the class or a
 * matching constructor is not found, constructor stays null and isSupported returns false.
 */
package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

public final class ConstructorAccess<V> extends TypeAccess {

  private final Constructor<?> constructor;

  public ConstructorAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
    super(bist, loader, symbol);
    DescriptorVerifier.testMethodDescriptor(bist, symbol);
    this.constructor = getConstructor(classLoader, symbol);
  }

  public ConstructorAccess(BuiltInSelfTest bist, String symbol) {
    this(bist, getCallerClass().getClassLoader(), symbol);
  }

  public ConstructorAccess(String symbol) {
    this(BuiltInSelfTest.REFLECTION, symbol);
  }

  private Constructor<?> getConstructor(ClassLoader loader, String symbol) {

    final String className = getClassNameFromSymbol(symbol);
    final Class<?> clazz = getClass(loader, className);

    if (clazz == null) return null;
    // Any name other than <init> is reported to the self-test as an invalid symbol.
    if (!"<init>".equals(getMethodNameFromSymbol(symbol))) {
      bistType.fail("Invalid constructor symbol '" + symbol + "'");
    }

    final String symbolDesc = getMethodDescriptorFromSymbol(symbol);

    try {
      final Constructor<?>[] cons = clazz.getDeclaredConstructors();
      for (Constructor<?> con : cons) {
        // Compares the ASM descriptor of each declared constructor, so "(Ljava/lang/String;I)V"
        // picks the (String, int) one.
        final String desc = Type.getConstructorDescriptor(con);
        if (desc.equals(symbolDesc)) {
          con.setAccessible(true);
          return con;
        }
      }
      return null;
    } catch (Exception failed) {
      throw bistType.failWithThrow(failed);
    }
  }

  public final Class<?> getDeclaringClass() {
    return this.constructor == null ? null : this.constructor.getDeclaringClass();
  }

  @Override
  public boolean isSupported() {
    return this.constructor != null;
  }

  @SuppressWarnings("unchecked")
  public V newInstance(Object... params) {

    if (this.constructor == null) {
      // failAccess always ends by throwing, so invocation is never attempted with a null
      // constructor.
      failAccess(null, params);
    }

    try {
      return (V) this.constructor.newInstance(params);
    } catch (InvocationTargetException failed) {
      // Hands on the constructor's own exception rather than the reflective wrapper.
      final Throwable cause = failed.getTargetException();
      throw UnsafeUtils.throwException(cause);
    } catch (Exception failed) {
      throw failAccess(failed, params);
    } catch (ExceptionInInitializerError initError) {
      final Throwable cause = initError.getCause();
      throw UnsafeUtils.throwException(cause);
    }
  }

  private UnsupportedOperationException failAccess(Exception failed, Object[] params) {

    final String message = failureMessage(constructor, params);

    // The self-test is only told when enabled, but the UnsupportedOperationException is thrown
    // either way.
    if (bistType.isEnabled()) {
      bistType.fail(failed, message);
    }

    throw new UnsupportedOperationException(message);
  }

  static String failureMessage(Constructor<?> constructor, Object[] params) {
    return "ConstructorAccess failure accessing constructor '" + constructor + "' with param types '" + Arrays.toString(params) + "'";
  }
}
