package renlera.java;

import java.util.ArrayList;
import java.util.Arrays;

import valvirel.core.Packages;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * acceso a metodo/constructor en base a un simbolo
 */
public abstract class JavaMethod {
    /**
     * Looked up by name because this class is not public and cannot be named as a literal.
     */
    private static final String JAVA_LANG_ABSTRACT_STRING_BUILDER = "java.lang.AbstractStringBuilder";
    // no se puede acceder a metodos ni campos de estas clases
    static final ClassMatcher TAINTED_CLASSES;
    static final ClassNameMatcher TAINTED_CLASS_NAMES;
    static {
        // Members of the string classes are never exposed through these accessors. Both JavaMethod
        // and JavaField consult this list.
        ArrayList<Class<?>> classes = new ArrayList<>(Arrays.asList(
                String.class,
                StringBuffer.class,
                StringBuilder.class
                ));
        try {
            // The null loader means the bootstrap loader, and false avoids running the class
            // initializer. If the class does not exist, the list simply keeps the three public
            // classes.
            classes.add(Class.forName(JAVA_LANG_ABSTRACT_STRING_BUILDER, false, null));
        }
        catch (ClassNotFoundException ignore) {}

        Class<?>[] taintedClasses = classes.toArray(new Class<?>[0]);
        // Two views of the same set are kept. One matches Class objects for the owner overloads;
        // the other matches slash names for the symbol overloads.
        TAINTED_CLASSES = new ClassMatcher(taintedClasses);
        TAINTED_CLASS_NAMES = ClassNameMatcher.forClasses(taintedClasses);
    }

    /**
     * Returned for anything unresolved or refused. call always returns null and never invokes
     * anything.
     */
    private static JavaMethod NO_ACCESS = new JavaMethod() {
        public @Override boolean isSupported() { return false; }
        public @Override Object call(Object target, Object... arguments) { return null; }
    };

    /**
     * Methods and constructors share one cache, keyed by the full symbol or by the owner and
     * signature pair.
     */
    private static CachedMembers<JavaMethod> cachedMethods = new CachedMembers<>();

    /**
     * @param methodSymbol el simbolo con la firma del metodo
     * @return el acceso al metodo (puede ser a un constructor), si no se pudo resolver se devuelve un acceso para el cual isSupported()==false
     */
    public static JavaMethod load(String methodSymbol) {
        if (methodSymbol == null) return NO_ACCESS;

        // The owner part is everything before the first '.'. A symbol without a '.' is rejected.
        int hp = methodSymbol.indexOf('.');
        if (    (hp == -1)
                || Packages.isAgentPackageInt(methodSymbol)
                || TAINTED_CLASS_NAMES.containsSlashName(methodSymbol.substring(0, hp))
                ) {
            return NO_ACCESS;
        }

        JavaMethod methodAccess = cachedMethods.findMember(methodSymbol);
        if (methodAccess == null) {
            // A symbol is treated as a constructor exactly when it contains ".<init>(". Everything
            // else is resolved as a method.
            methodAccess = methodSymbol.contains(".<init>(")
                    ? new ConstructorImpl(methodSymbol)
                    : new MethodImpl(methodSymbol)
                    ;
            // Failed resolutions are cached too, so a later call with the same symbol returns the
            // same unsupported accessor.
            cachedMethods.saveMember(methodSymbol, methodAccess);
        }

        return methodAccess;
    }

    /**
     * @param owner el tipo que posee el metodo
     * @param methodOrConstructorSignature la firma del metodo o constructor. Los constructores deben empezar con <init>(
     * @return el acceso al metodo (puede ser a un constructor), si no se pudo resolver se devuelve un acceso para el cual isSupported()==false
     */
    public static JavaMethod load(Class<?> owner, String methodOrConstructorSignature) {
        if ((owner == null) || (methodOrConstructorSignature == null)) return NO_ACCESS;
        if (Packages.isAgentPackageInt(owner.getName())) return NO_ACCESS;
        if (TAINTED_CLASSES.contains(owner)) return NO_ACCESS;

        JavaMethod methodAccess = cachedMethods.findMember(owner, methodOrConstructorSignature);
        if (methodAccess == null) {
            // In this overload the signature has no owner prefix, so a constructor is recognized
            // only by a leading "<init>(".
            methodAccess = methodOrConstructorSignature.startsWith("<init>(")
                    ? new ConstructorImpl(owner, methodOrConstructorSignature)
                    : new MethodImpl(owner, methodOrConstructorSignature)
                    ;
            cachedMethods.saveMember(owner, methodOrConstructorSignature, methodAccess);
        }

        return methodAccess;
    }

    private static class MethodImpl extends JavaMethod {
        private final MethodAccess<?> access;

        private MethodImpl(String symbol) {
            access = new MethodAccess(BuiltInSelfTest.ARMR, getClassLoader(), symbol);
        }

        private MethodImpl(Class<?> owner, String methodSignature) {
            access = new MethodAccess(BuiltInSelfTest.ARMR, owner.getClassLoader(), ClassSlashName.convert(owner) + "." + methodSignature);
        }

        // JavaMethod
        public @Override boolean isSupported() { return access.isSupported(); }

        /**
         * With an unsupported method, call returns null, which is indistinguishable from a method
         * that returned null.
         */
        public @Override Object call(Object target, Object... arguments) {
            return access.isSupported() ? access.invoke(target, arguments) : null;
        }
    }

    private static class ConstructorImpl extends JavaMethod {
        private final ConstructorAccess<?> access;

        private ConstructorImpl(String symbol) {
            access = new ConstructorAccess(BuiltInSelfTest.ARMR, getClassLoader(), symbol);
        }

        private ConstructorImpl(Class<?> owner, String methodSignature) {
            access = new ConstructorAccess(BuiltInSelfTest.ARMR, owner.getClassLoader(), ClassSlashName.convert(owner) + "." + methodSignature);
        }

        // JavaMethod
        public @Override boolean isSupported() { return access.isSupported(); }

        public @Override Object call(Object target, Object... arguments) {
            // The target is ignored, because a constructor builds a new instance from the
            // arguments alone.
            return access.isSupported() ? access.newInstance(arguments) : null;
        }
    }

    public abstract boolean isSupported();
    public abstract Object call(Object target, Object... arguments);

    // se obtiene el cargador de clases del codigo actual o, si no hay, el de la clase llamadora
    static ClassLoader getClassLoader() {
        // The current code block's loader takes precedence. Only when it is null is the caller
        // class's loader used. The result can still be null, and JavaField.load maps that case to
        // no access.
        ClassLoader cl = CodeBlockTrampoline.currentCodeImplLoader();
        if (cl == null) {
            Class caller = ReflectionUtils.getCallerClass(2);
            if (caller != null) cl = caller.getClassLoader();
        }
        return cl;
    }
}
