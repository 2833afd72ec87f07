/*
 * Adds matching against each class's binary name in slash form, so a/b/C matches and a.b.C does
 * not.
 */
package valvirel.core.utils;

import java.util.ArrayList;

public class ClassMatcherBySlashName extends ClassMatcher {

  private final ArrayList<String> classNames;

  public ClassMatcherBySlashName(Class<?>... classes) {
    super(classes);
    classNames = new ArrayList<>(classes.length);
    for (Class<?> clazz : classes) {
      classNames.add(clazz.getName().replace('.', '/'));
    }
  }

  public boolean contains(String classSlashNameCandidate) {
    return classNames.contains(classSlashNameCandidate);
  }
}
