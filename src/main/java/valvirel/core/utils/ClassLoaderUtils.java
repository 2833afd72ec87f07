/*
 * At class initialisation, finds the loader at the top of the system class loader's parent chain
 * once and reports an invalid result to the CLASSLOADING self-test. It also reads JDK class files
 * as system resources.
 */
package valvirel.core.utils;

import java.io.InputStream;

import valvirel.core.logging.BuiltInSelfTest;

public final class ClassLoaderUtils {

  private final static ClassLoader platformClassLoader;

  static {

    // walk up to the topmost loader reachable from the system loader
    ClassLoader system = ClassLoader.getSystemClassLoader();
    while (system.getParent() != null) system = system.getParent();

    platformClassLoader = system;

    if (platformClassLoader == null || platformClassLoader.getParent() != null)
      BuiltInSelfTest.CLASSLOADING.fail("Invalid Platform ClassLoader '" + platformClassLoader + "'");
  }

  public static ClassLoader getExtOrPlatformLoader() {
    return platformClassLoader;
  }

  public static byte[] getJREClassFile(Class clazz) {
    return getJREClassFile(clazz.getName());
  }

  private static byte[] getJREClassFile(String className) {
    try {
      // Turns a binary name such as java.lang.String into java/lang/String.class; any exception is
      // passed to the CLASSLOADING self-test.
      InputStream in = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class");
      return InputStreamUtils.getBytes(in);
    } catch (Exception failed) {
      throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(failed);
    }
  }
}
