/*
 * Recognises agent class loaders: either the exact startup-steps loader given at construction,
 * compared by identity, or any ValvirelClassLoader instance.
 */
package valvirel.core.env;

public class AgentClassLoaderChecker {
   private final ClassLoader oceanicStartupStepsLoader;

   public AgentClassLoaderChecker(ClassLoader oceanicStartupStepsLoader) {
      this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
   }

   public boolean isAgentLoader(ClassLoader classLoader) {
      return classLoader == oceanicStartupStepsLoader || classLoader instanceof ValvirelClassLoader;
   }
}
