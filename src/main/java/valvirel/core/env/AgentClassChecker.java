/*
 * Decides whether a class belongs to the agent. It checks the defining loader through
 * AgentClassLoaderChecker first and then the package prefix. One form takes a loaded class with a
 * dotted name and the other takes a slash-separated name.
 */
package valvirel.core.env;

public class AgentClassChecker {
   private final AgentClassLoaderChecker agentClassLoaderChecker;

   public AgentClassChecker(AgentClassLoaderChecker agentClassLoaderChecker) {
      this.agentClassLoaderChecker = agentClassLoaderChecker;
   }

   public boolean isAgentClass(Class<?> clazz) {
      if (agentClassLoaderChecker.isAgentLoader(clazz.getClassLoader())) {
         return true;
      }
      String dotName = clazz.getName();
      // A class with no name counts as not ours instead of failing in the prefix check.
      if (dotName == null) {
         return false;
      }
      return isOurClassDot(dotName);
   }

   public boolean isAgentClass(ClassLoader loader, String slashName) {
      return agentClassLoaderChecker.isAgentLoader(loader) || isOurClassSlash(slashName);
   }

   private static boolean isOurClassDot(String classDotName) {
      return classDotName.startsWith("oceanic.") || classDotName.startsWith("valvirel.");
   }

   private static boolean isOurClassSlash(String classSlashName) {
      return classSlashName.startsWith("oceanic/") || classSlashName.startsWith("valvirel/");
   }
}
