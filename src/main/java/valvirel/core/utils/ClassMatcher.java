/*
 * Matches classes by reference identity against a fixed set, so same-named classes from different
 * loaders differ.
 */
package valvirel.core.utils;

public class ClassMatcher {

  protected final Class<?>[] classes;

  public ClassMatcher(Class<?>... classes) {
    this.classes = classes;
  }

  public boolean contains(Class<?> clazz) {
    for (Class<?> toMatch : classes) {
      if (clazz == toMatch) return true;
    }
    return false;
  }
}
