/*
 * Matches class names against a list of ClassName values built in dot form, comparing either form
 * by linear scan.
 */
package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

public class ClassNameMatcher {

  public static ClassNameMatcher fromSlashOrDotNames(String... names) {
    // Names first go through StringUtils.replaceAllInAll with '/' and '.', and
    // ClassName.fromDotName then throws on any name still holding a slash. Null or empty input is
    // rejected.
    if (names == null || names.length == 0) throw new IllegalArgumentException("our coding error");
    return new ClassNameMatcher(StringUtils.replaceAllInAll(names, '/', '.'));
  }

  public static ClassNameMatcher forClasses(Class<?>... classes) {
    ArrayList<String> classNames = new ArrayList<>(classes.length);
    for (Class clazz : classes) {
      classNames.add(clazz.getName());
    }
    return fromSlashOrDotNames(classNames.toArray(new String[0]));
  }

  private final List<ClassName> classNames;

  private ClassNameMatcher(String[] dotNames) {
    classNames = new ArrayList<>(dotNames.length);
    for (String dotName : dotNames) {
      classNames.add(ClassName.fromDotName(dotName));
    }
  }

  public boolean containsDotName(String classDotName) {
    for (ClassName toMatch : classNames) {
      if (toMatch.getDotName().equals(classDotName)) return true;
    }
    return false;
  }

  /**
   * Each ClassName derives and caches its slash form the first time this runs.
   */
  public boolean containsSlashName(String classSlashName) {
    for (ClassName toMatch : classNames) {
      if (toMatch.getSlashName().equals(classSlashName)) return true;
    }
    return false;
  }
}
