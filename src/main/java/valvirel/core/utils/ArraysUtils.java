/*
 * Small null-tolerant array helpers: one tests for any non-null element, the other keeps a new
 * head plus trailing elements.
 */
package valvirel.core.utils;

public final class ArraysUtils {

  public static boolean containsElements(Object[] args) {
    if (args == null) return false;
    for (Object arg : args) {
      if (arg != null) return true;
    }
    return false;
  }

  /**
   * Example: args {a,b,c,d} with elementsToKeep 2 gives {firstSlot,c,d}; out-of-range counts
   * return args unchanged.
   */
  public static String[] shrink(String[] args, String firstSlot, int elementsToKeep) {
    if (args == null || args.length < 2 || elementsToKeep < 0 || elementsToKeep > args.length - 1) {
      return args;
    }
    String[] newArgs = new String[1 + elementsToKeep];
    newArgs[0] = firstSlot;
    if (elementsToKeep > 0) {
      System.arraycopy(args, args.length - elementsToKeep, newArgs, 1, elementsToKeep);
    }
    return newArgs;
  }
}
