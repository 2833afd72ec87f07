/*
 * Lets a javac file manager see the classes in the running JVM's system modules on Java 9 and
 * later. The module API is reached reflectively through MethodAccess handles instead of direct
 * calls. listLocationsForModules wraps each system module reference in a ModuleLocation. list,
 * getJavaFileForInput, hasLocation and inferBinaryName route such locations to module-backed
 * ModuleClass objects and pass every other location to the superclass. Each module operation opens
 * its own ModuleReader and closes it in a finally block. Failures are reported to the self-test
 * and give partial results or null.
 */
package valvirel.core.armr.patch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.MethodAccess;

class Javac9FileManager extends JavacFileManager {
    // Reflective handles to the Java 9 module API
    static final MethodAccess<Object> ModuleReference_open = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.open()Ljava/lang/module/ModuleReader;");
    /**
     * Yields a Stream of resource names, which Stream_iterator turns into an Iterator; the handle
     * targets BaseStream because Stream inherits iterator from it.
     */
    static final MethodAccess ModuleReader_list = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.list()Ljava/util/stream/Stream;");
    static final MethodAccess<Iterator> Stream_iterator = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/util/stream/BaseStream.iterator()Ljava/util/Iterator;");
    static final MethodAccess<Void> ModuleReader_close = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.close()V");
    static final MethodAccess<Object> ModuleReference_descriptor = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.descriptor()Ljava/lang/module/ModuleDescriptor;");
    static final MethodAccess ModuleDescriptor_name = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleDescriptor.name()Ljava/lang/String;");
    /**
     * find returns an Optional holding a URI and is used only to test presence, while open below
     * returns an Optional holding the InputStream itself.
     */
    static final MethodAccess<Object> ModuleReader_find = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.find(Ljava/lang/String;)Ljava/util/Optional;");
    static final MethodAccess<Object> ModuleReader_open = new MethodAccess<>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReader.open(Ljava/lang/String;)Ljava/util/Optional;");

    protected Javac9FileManager(
            ClassLoader recompiledClassClassLoader,
            String[] imports,
            String function,
            byte[] bytecode,
            ClassInformationService classInformationService,
            JREInfo jreInfo) {
        super(recompiledClassClassLoader, imports, function, bytecode, classInformationService, jreInfo);
    }

    @Override
    public Iterable<Set<JavaFileManager.Location>> listLocationsForModules(JavaFileManager.Location location)
            throws IOException {
        // The location is matched by its string form, so only a location whose toString is exactly
        // SYSTEM_MODULES gets modules; every other location gets an empty iterable.
        if (location.toString().equals("SYSTEM_MODULES")) {
            Set allSystemMods = Java9Access.findAllSystemModules();
            HashSet set = new HashSet<>(allSystemMods.size());
            for (Object modRef : allSystemMods) {
                set.add(new ModuleLocation(location, modRef));
            }
            // javac expects an iterable of location sets, so all module locations go into one set
            // inside a one-element list.
            ArrayList list = new ArrayList<>(1);
            list.add(set);
            return list;
        }
        return new ArrayList<>(0);
    }

    @Override
    public String inferBinaryName(JavaFileManager.Location loc, JavaFileObject file) {
        // ModuleClass keeps the dotted class name it was built with, so no path needs to be
        // parsed.
        if (file instanceof ModuleClass) {
            return ((ModuleClass) file).getDotName();
        }
        return super.inferBinaryName(loc, file);
    }

    @Override
    public String inferModuleName(JavaFileManager.Location location) throws IOException {
        // For a ModuleLocation this reads the module name from its descriptor, for example
        // java.base.
        return location.getName();
    }

    @Override
    public Iterable list(JavaFileManager.Location loc, String packName, Set set, boolean recurse) throws IOException {
        if (loc instanceof ModuleLocation) {
            return listModule((ModuleLocation) loc, packName, set, recurse);
        }
        return super.list(loc, packName, set, recurse);
    }

    @Override
    public JavaFileObject getJavaFileForInput(JavaFileManager.Location loc, String className, JavaFileObject.Kind kind)
            throws IOException {
        if (loc instanceof ModuleLocation) {
            return getModuleClass((ModuleLocation) loc, className, kind);
        }
        return super.getJavaFileForInput(loc, className, kind);
    }

    /**
     * Converts the dotted name to a resource path, for example java.lang.String to
     * java/lang/String.class, and asks the module reader whether it exists. It returns a
     * ModuleClass whose bytes are read later, or null when the class is absent or any reflective
     * call fails.
     */
    public ModuleClass getModuleClass(
            ModuleLocation modLoc,
            String className,
            JavaFileObject.Kind kind) {
        Object modReader = null;
        try {
            Object modRef = modLoc.getModuleReference();
            modReader = ModuleReference_open.invoke(modRef);
            Object optional = ModuleReader_find.invoke(modReader, className.replace('.', '/') + ".class");
            if (Java9Access.Optional_isPresent.invokeBoolean(optional)) {
                return new ModuleClass(modLoc, modRef, className);
            }
        } catch (Throwable error) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
        } finally {
            // A failure to close is swallowed here so it cannot replace the result already chosen.
            try {
                if (modReader != null) {
                    ModuleReader_close.invoke(modReader);
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }

    @Override
    public boolean hasLocation(JavaFileManager.Location loc) {
        // Every ModuleLocation counts as present without checking the module.
        if (loc instanceof ModuleLocation) {
            return true;
        }
        return super.hasLocation(loc);
    }

    /**
     * Lists only classes directly inside one package of one module by scanning every resource name
     * in the module.
     */
    private Iterable listModule(ModuleLocation location,
                                String packName,
                                Set set,
                                boolean recurse) throws IOException {
        // An empty package name or a recursive request is only reported to the self-test, and the
        // scan still runs.
        if (packName.length() == 0 || recurse) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
        }
        // For example, java.util becomes the prefix java/util/.
        String subdirs = packName.replace('.', '/') + '/';
        ArrayList<JavacFileManager.AbstractClassFile> classes = new ArrayList<>();
        Object modRef = location.getModuleReference();
        Object modReader = null;
        try {
            modReader = ModuleReference_open.invoke(modRef);
            Object stream = ModuleReader_list.invoke(modReader);
            Iterator iter = Stream_iterator.invoke(stream);
            while (iter.hasNext()) {
                String resource = iter.next().toString();
                // The slash search after the prefix rejects subpackages, so java/util/List.class
                // is kept and java/util/concurrent/Future.class is not.
                if (resource.startsWith(subdirs) && resource.endsWith(".class")
                        && resource.indexOf('/', subdirs.length()) < 0) {
                    // Cuts at the first .class and turns slashes into dots, so
                    // java/util/List.class becomes java.util.List.
                    String className = resource.substring(0, resource.indexOf(".class")).replace('/', '.');
                    classes.add(new ModuleClass(location, modRef, className));
                }
            }
        } catch (Throwable failed) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
        } finally {
            try {
                if (modReader != null) {
                    ModuleReader_close.invoke(modReader);
                }
            } catch (Throwable e) {
            }
        }
        // If the scan fails partway, the classes found before the failure are still returned.
        return classes;
    }

    /**
     * A class file backed by a module reference rather than a byte array; its bytes are fetched
     * only when openInputStream is called.
     */
    public static final class ModuleClass extends JavacFileManager.AbstractClassFile {
        private final ModuleLocation moduleLocation;
        private final Object moduleReference;

        ModuleClass(ModuleLocation modLoc, Object modRef, String className) {
            super(null, className, JavaFileObject.Kind.CLASS);
            // A ModuleClass cannot be built on a host older than Java 9, because the reflective
            // module handles would have no target there.
            if (!JREInfo.getHostInfo().isJava9Plus()) {
                BuiltInSelfTest.RECOMPILER.failIfEnabled("For Java9+");
                throw new UnsupportedOperationException("For Java9+");
            }
            this.moduleLocation = modLoc;
            this.moduleReference = modRef;
        }

        public String getDotName() {
            return className;
        }

        public String getSlashName() {
            return getDotName().replace('.', '/');
        }

        @Override
        public String getName() {
            // For example, java.lang.String in java.base gives
            // /modules/java.base/java/lang/String.class.
            return "/modules/" + this.moduleLocation.getName() + "/" + getSlashName() + ".class";
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // Opens a fresh reader for each call and returns the stream taken from the Optional,
            // or null when the class is missing or a call fails. Unlike the other methods, this
            // one reports a failure to close the reader to the self-test.
            Object modReader = null;
            try {
                modReader = ModuleReference_open.invoke(moduleReference);
                Object optional = ModuleReader_open.invoke(modReader, className.replace('.', '/') + ".class");
                if (Java9Access.Optional_isPresent.invokeBoolean(optional)) {
                    return (InputStream) Java9Access.Optional_get.invoke(optional);
                }
            } catch (Throwable error) {
                BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
            } finally {
                try {
                    if (modReader != null) {
                        ModuleReader_close.invoke(modReader);
                    }
                } catch (Throwable ignore) {
                    BuiltInSelfTest.RECOMPILER.failIfEnabled(ignore);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "ModuleClass[" + className + "@" + moduleReference + "]";
        }
    }

    /**
     * Pairs the parent location with one module reference; the module's name is read from its
     * descriptor on every call, not stored.
     */
    public static class ModuleLocation implements JavaFileManager.Location {
        private final JavaFileManager.Location location;
        private final Object moduleReference;

        ModuleLocation(JavaFileManager.Location loc, Object modRef) {
            this.location = loc;
            this.moduleReference = modRef;
        }

        public Object getModuleReference() {
            return moduleReference;
        }

        @Override
        public String getName() {
            Object modDesc = ModuleReference_descriptor.invoke(moduleReference);
            return ModuleDescriptor_name.invokeString(modDesc);
        }

        @Override
        public boolean isOutputLocation() {
            return false;
        }

        @Override
        public boolean isModuleOrientedLocation() {
            // Marked as module-oriented and not an output location, so javac treats it as a
            // read-only module.
            return true;
        }

        @Override
        public String toString() {
            // For example, SYSTEM_MODULES[java.base].
            return location.toString() + "[" + getName() + "]";
        }
    }
}
