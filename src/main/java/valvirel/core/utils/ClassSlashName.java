/*
 * Value type for a class name in slash form: dots are turned into slashes once at construction,
 * and equality and hashing use only that string, so of("a.b.C") equals of("a/b/C").
 */
package valvirel.core.utils;

public class ClassSlashName {

  public final String slashName;

  public static String convert(Class clazz) {
    return convert(clazz.getName());
  }

  public static String convert(String name) {
    return name.replace('.', '/');
  }

  public static ClassSlashName of(String name) {
    return new ClassSlashName(name);
  }

  public static ClassSlashName of(Class clazz) {
    return new ClassSlashName(clazz.getName());
  }

  private ClassSlashName(String name) {
    slashName = convert(name);
  }

  @Override
  public int hashCode() {
    return slashName.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof ClassSlashName) {
      return this.slashName.equals(((ClassSlashName) other).slashName);
    }
    return false;
  }

  @Override
  public String toString() {
    return slashName;
  }
}
