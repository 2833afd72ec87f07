package valvirel.core.env;

import java.io.InputStream;

public class ClassLoaderSupport {
   /**
    * True only when neither the loader nor any ancestor is this class's loader or an agent loader;
    * a null loader counts as an application loader.
    */
   static boolean isApplicationLoader(ClassLoader loader) {
      final ClassLoader ourLoader = ClassLoaderSupport.class.getClassLoader();
      for (ClassLoader next = loader; next != null; next = next.getParent()) {
         if (next == ourLoader || next instanceof ValvirelClassLoader) {
            return false;
         }
      }
      return true;
   }

   /**
    * Same as {@link ClassLoader#getResourceAsStream}, falling back to the system class loader when no loader is given
    *
    * @param loader loader to use for loading, may be null
    * @param name   resource name
    */
   public static InputStream getResourceAsStream(final ClassLoader loader, final String name) {
      // A null loader means the bootstrap loader, which has no instance to call, so the system
      // loader is queried instead.
      return loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
   }
}
