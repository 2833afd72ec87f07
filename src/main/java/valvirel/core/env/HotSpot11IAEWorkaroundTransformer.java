/*
 * Supplies a class file transformer that changes no bytecode but hands back a fresh array for each
 * class.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

final class HotSpot11IAEWorkaroundTransformer implements ClassFileTransformer {
   // Returns an unchanged copy of the class bytes
   @Override
   public byte[] transform(final ClassLoader loader,
                           final String classSlashName,
                           final Class clazz,
                           final ProtectionDomain pd,
                           final byte[] classBytes) throws IllegalClassFormatException {
      byte[] copy = null;
      // When no bytes are given the result stays null, which tells the instrumentation API that no
      // transformation was made.
      if (classBytes != null) {
         copy = classBytes.clone();
      }
      return copy;
   }
}
