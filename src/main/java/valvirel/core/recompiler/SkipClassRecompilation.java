/*
 * Decides whether a class, given by its dotted name, is left out of recompilation by prefix
 * matching against a configured list; make returns the shared NONE instance, which skips nothing,
 * when the list is empty.
 */
package valvirel.core.recompiler;

import valvirel.core.utils.StringUtils;

public class SkipClassRecompilation {

    static final SkipClassRecompilation NONE = new SkipClassRecompilation(new String[0]) {
        @Override
        public boolean shouldSkipClassRecompilation(String dotClassName) {
            return false;
        }
    };

    public static SkipClassRecompilation make(String[] classesOrPackagesToSkip) {
        if (classesOrPackagesToSkip.length == 0) {
            return SkipClassRecompilation.NONE;
        }
        return new SkipClassRecompilation(classesOrPackagesToSkip);
    }

    private final String[] classesOrPackagesToSkip;
    private SkipClassRecompilation(String[] classesOrPackagesToSkip) {
        StringUtils.toLowerCase(classesOrPackagesToSkip);
        this.classesOrPackagesToSkip = classesOrPackagesToSkip;
    }
    public boolean shouldSkipClassRecompilation(final String dotClassName) {
        if(dotClassName == null) return false;
        for (String classOrPackage : classesOrPackagesToSkip) {
            // This is a plain prefix test: "com.foo" matches both "com.foo.Bar" and
            // "com.foobar.Baz", and the entries are lowercased at construction but the tested name
            // is not.
            if (dotClassName.startsWith(classOrPackage)) {
                return true;
            }
        }
        return false;
    }
}
