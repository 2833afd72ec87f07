/*
 * Chooses the compiler used for ArmrCodeBlocks and the javac options it needs. When the system
 * compiler is not requested, the bundled jars are tried in the order 8, 17, 21. Each one must
 * match java.specification.version exactly against its version list. If none matches, a warning is
 * logged, the RECOMPILER self-test may fail, and the system compiler is used.
 */
package valvirel.core.env;

import java.util.Arrays;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Enum describing which JRE compilers may be used to compile ArmrCodeBlocks
 * PlaceHolders.
 */
public enum ArmrCodeBlockCompiler {
   /** Java 1.4-8 */
   COMPILER_8("compiler-8.jar") {
      private final String[] versions = {"1.4", "1.5", "1.6", "1.7", "1.8"};

      @Override
      boolean isMatchingVersion() {
         return isMatchingJavaSpeficicationVersion(versions);
      }
   },
   /** Java 9-17 */
   COMPILER_17("compiler-17.jar") {
      private final String[] versions = {"9", "10", "11", "12", "13", "14", "15", "16", "17"};

      @Override
      boolean isMatchingVersion() {
         return isMatchingJavaSpeficicationVersion(versions);
      }
   },
   /** Java 18-21 */
   COMPILER_21("compiler-21.jar") {
      private final String[] versions = {"18", "19", "20", "21"};

      @Override
      boolean isMatchingVersion() {
         return isMatchingJavaSpeficicationVersion(versions);
      }
   },
   /** Actual JavaSE compiler */
   SYSTEM_COMPILER("javac") {
      @Override
      boolean isMatchingVersion() {
         return true;
      }

      @Override
      public Iterable<String> getJavaCompilerOptions(JREInfo jreInfo) {
         return Collections.emptyList();
      }
   },

   /**
    * The lone semicolon ends the constant list so the fields and methods below can follow.
    */
   ;

   public static ArmrCodeBlockCompiler getArmrCodeBlockCompiler(boolean useSystemCompiler) {
      if (useSystemCompiler) {
         return SYSTEM_COMPILER;
      }

      return getCompatible();
   }

   private static ArmrCodeBlockCompiler getCompatible() {
      // For example, spec "11" fails the COMPILER_8 list and matches COMPILER_17, while "22"
      // matches none and falls through to the warning.
      if (COMPILER_8.isMatchingVersion()) return COMPILER_8;
      if (COMPILER_17.isMatchingVersion()) return COMPILER_17;
      if (COMPILER_21.isMatchingVersion()) return COMPILER_21;

      ConsoleLogger.getInstance().warning(Messages.unsupportedByArmr(
            System.getProperty("java.runtime.name", "<unknown>"),
            System.getProperty("java.runtime.version", "<unknown>")
      ));
      BuiltInSelfTest.RECOMPILER.failIfEnabled("Armr Code block compiler not found");
      // Reached only when no bundled jar fits the running JRE.
      return SYSTEM_COMPILER;
   }

   private final String jarFileName;

   ArmrCodeBlockCompiler(final String file) {
      jarFileName = file;
   }

   public String getJarName() {
      return jarFileName;
   }

   /** @return true if this ArmrCodeBlockCompiler may run in current JRE */
   abstract boolean isMatchingVersion();

   /**
    * Passes the JRE's spec version as both source and target. For example, "17" gives -source 17
    * -target 17 plus -XDuseUnsharedTable=true. SYSTEM_COMPILER overrides this and passes no
    * options.
    */
   public Iterable<String> getJavaCompilerOptions(final JREInfo jreInfo) {
      final String version = jreInfo.getSpecVersion();
      return Arrays.asList("-source", version, "-target", version, "-XDuseUnsharedTable=true");
   }

   /**
    * @param versions possible values of system property java.specification.version for matching JRE
    *
    * @return true if current JRE has a proper java.specification.version value
    */
   private static boolean isMatchingJavaSpeficicationVersion(final String[] versions) {
      // A missing property defaults to the empty string, which matches no list, so every bundled
      // compiler reports false.
      final String spec = System.getProperty("java.specification.version", "");
      return isMatchingVersion(spec, versions);
   }

   private static boolean isMatchingVersion(String spec, String[] versions) {
      for (String s : versions) {
         if (spec.equals(s)) {
            return true;
         }
      }
      return false;
   }
}
