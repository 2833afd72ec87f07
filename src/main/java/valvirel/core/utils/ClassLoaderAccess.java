package valvirel.core.utils;

import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.ClassFileInfo;

/**
 * Defines classes on a given {@link ClassLoader}, choosing the access
 * strategy that matches the running JVM version.
 */
public final class ClassLoaderAccess {

  /**
   * Defines the trimmed class bytes in full, from offset 0.
   */
  public static Class defineClass(ClassLoader loader, String klazz, ClassFileInfo input) throws Exception {
    byte[] classFile = input.getBytesTrimmed();
    return defineClass(loader, klazz, classFile, 0, classFile.length);
  }

  public static Class defineClass(ClassLoader loader, String klazz, byte[] bytes, int off, int len) throws Exception {
    // Picks the access strategy by the host JVM version.
    if (JREInfo.getHostInfo().isJava9Plus()) return Java9Access.defineClass(loader, klazz, bytes, off, len);
    return Java8Access.defineClass(loader, klazz, bytes, off, len);
  }
}
