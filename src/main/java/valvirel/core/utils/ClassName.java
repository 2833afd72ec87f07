/*
 * Holds a class name supplied in dot or slash form and derives the other form on first request,
 * caching it in its field.
 */
package valvirel.core.utils;

public class ClassName {

  public static ClassName fromDotName(String dotName) {
    return new ClassName(dotName, null);
  }

  public static ClassName fromSlashName(String slashName) {
    return new ClassName(null, slashName);
  }

  private String dotName;
  private String slashName;

  private ClassName(String dotName, String slashName) {

    // Each factory sets exactly one form; forbidding the other separator keeps the character swap
    // reversible.
    if (dotName == null && slashName == null) throw new IllegalArgumentException("At least one of dotName or slashName must be non-null");
    if (dotName != null && dotName.indexOf('/') != -1) throw new IllegalArgumentException("Dot name should never contain a slash: " + dotName);
    if (slashName != null && slashName.indexOf('.') != -1) throw new IllegalArgumentException("Slash name should never contain a dot: " + slashName);
    this.dotName = dotName;
    this.slashName = slashName;
  }

  public String getDotName() {
    if (dotName == null) {
      // Example: a/b/C becomes a.b.C and is kept for later calls.
      dotName = slashName.replace('/', '.');
    }
    return dotName;
  }

  public String getSlashName() {
    if (slashName == null) {
      slashName = dotName.replace('.', '/');
    }
    return slashName;
  }

}
