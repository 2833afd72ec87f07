/*
 * Acts as the compiler's file manager when one class is recompiled: it answers class lookups by
 * name from the recompiled-class loader, builds package listings from a narrow set of sources, and
 * captures compiled output in memory. Listing a renlera package reads the agent JAR, and listing
 * the CodeImpl package yields only CodeImpl. Any other package gets the class being recompiled
 * when it sits in that package, then bootstrap class path entries when the JRE is not Java 9 or
 * later, then classes named by the imports. Package listings from zip or jar files are cached per
 * file in a static map shared by all instances, while opened zip files and generated class buffers
 * belong to each instance. Every listed class is wrapped in an AbstractClassFile subtype named by
 * its dotted class name, so listing keys and equality both go by that name.
 */
package valvirel.core.armr.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;

import valvirel.core.Main;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.JREInfo;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.Java8Access;

public class JavacFileManager implements JavaFileManager {

    protected static final char URL_TOKEN_SEPARATOR = '/';

    /**
     * Compared against the requested package in list, so that a listing of this package returns
     * CodeImpl alone, read from the agent JAR.
     */
    private static final String VALVIREL_CORE_ARMR_PATCH_PACKAGE =
            CodeImpl.class.getPackage().getName();

    /**
     * Created on the first getClassLoader call and then shared by all instances.
     */
    private static DummyClassLoader dummyClassLoader;

    /* The agent JAR file, which also holds the ARMR classes */
    private static final File VALVIREL_JAR_FILE;
    /**
     * Stays null if the agent JAR could not be opened; the failure goes to the self test, and any
     * later listing of renlera or this package will then throw.
     */
    private static final ZipFile VALVIREL_JAR;

    /**
     * Keyed by zip or jar file. Each FileCache holds the class lists already built per package, so
     * a later listing of the same package in the same file skips the scan of its entries. Access
     * goes through FileCache.getCache.
     */
    private static final Map<File, FileCache> FILE_CACHE;


    static {

        // Both locals start as null so the final fields can still be assigned after a failure. If
        // getAgentJarFile succeeds but opening the ZIP fails, VALVIREL_JAR_FILE keeps the file
        // while VALVIREL_JAR stays null.
        ZipFile valvirelJar = null;
        File valvirelFile = null;

        try {
            valvirelFile = Main.getAgentJarFile();
            valvirelJar = new ZipFile(valvirelFile);
        } catch (Exception failed) {
            BuiltInSelfTest.ARMR.fail(failed);
        }

        VALVIREL_JAR = valvirelJar;
        VALVIREL_JAR_FILE = valvirelFile;

        FILE_CACHE = new HashMap<File, FileCache>();
    }

    /**
     * Per-file store of package class lists. The inner map is created on the first save, and each
     * method locks the instance because one cache is shared by every file manager.
     */
    final static class FileCache {

        private HashMap<String, PackageCache> cache;

        public synchronized void savePackage(
                String packName,
                ArrayList<AbstractClassFile> list) {

            if (cache == null) {
                cache = new HashMap<String, PackageCache>();
            }

            // A later save for the same package replaces the earlier list.
            cache.put(packName, new PackageCache(list));
        }

        /**
         * @return true If we had a cache for the package, and could write to the
         *         map.
         */
        public synchronized boolean writeToMap(
                String packName,
                HashMap<String, AbstractClassFile> classes) {

            // False means this package was never scanned in this file, and the caller then scans
            // the ZIP entries. A saved empty list still counts as cached.
            if (cache != null) {
                PackageCache result = cache.get(packName);
                if (result != null) {
                    return result.writeToMap(classes);
                }
            }

            return false;
        }

        /**
         * Creates and registers an empty FileCache the first time a file is seen, so each file
         * keeps one cache for the life of the class. The lock is on the FileCache class, which
         * guards FILE_CACHE across instances.
         */
        public synchronized static FileCache getCache(File file) {
            FileCache result = FILE_CACHE.get(file);
            if (result == null) {
                result = new FileCache();
                FILE_CACHE.put(file, result);
            }

            return result;
        }
    }

    /**
     * Holds the class file objects found for one package in one file, keeping the given list
     * itself rather than a copy.
     */
    final static class PackageCache {

        private final ArrayList<AbstractClassFile> cache;

        PackageCache(ArrayList<AbstractClassFile> list) {
            cache = list;
        }

        /**
         * Adds each cached class whose name is not yet a key, so entries already in the map win.
         * For example, if the map already holds a BytecodeClass for the class being recompiled, a
         * cached ZipFileClass of the same name is skipped. Returns true even when the list is
         * null.
         */
        public boolean writeToMap(HashMap<String, AbstractClassFile> classes) {

            if (cache != null) {

                for (int i = 0; i < cache.size(); i++) {

                    final AbstractClassFile clazz = cache.get(i);

                    final String name = clazz.getName();

                    if (!classes.containsKey(name)) {
                        classes.put(clazz.getName(), clazz);
                    }
                }

            }

            return true;
        }
    }

    /**
     * Source of class files for getJavaFileForInput, and handed to each ZipFileClass,
     * DirectoryClass and LoadedClass.
     */
    private final ClassLoader recompiledClassClassLoader;
    /**
     * Trimmed in the constructor. In list, entries naming a class or a star import in the
     * requested package add guest classes.
     */
    private final String[] imports;
    /**
     * Dotted name of the class being recompiled, taken from the function string.
     */
    private final String currentClass;
    private final String currentPackage;
    /**
     * Served as a BytecodeClass for currentClass whenever its package is listed.
     */
    private final byte[] currentBytecode;
    private final ClassInformationService classInformationService;
    private final JREInfo jreInfo;

    /**
     * Created on the first getJavaFileForOutput call, so getGeneratedClasses returns null until
     * the compiler writes output.
     */
    private HashMap<String, GeneratedClassBuffer> generatedClasses;
    /**
     * Zip files opened by this instance, keyed by file and reused across packages. ZipFileClass
     * objects read from them later, after the listing.
     */
    private HashMap<File, ZipFile> openZipFiles;
    /**
     * Filled on first use by getAllLoadedClasses and reused for every later star import.
     */
    private Class[] loadedGuestClasses;

    protected JavacFileManager(
            ClassLoader recompiledClassClassLoader,
            String[] imports,
            String function,
            byte[] bytecode,
            ClassInformationService classInformationService,
            JREInfo jreInfo) {

        this.recompiledClassClassLoader = recompiledClassClassLoader;

        // Trims the caller's array in place, so the caller also sees the trimmed entries.
        for (int i = 0; i < imports.length; i++) {

            imports[i] = imports[i].trim();
        }

        this.imports = imports;

        // class name equivalent of function
        currentClass = function.substring(0, function.indexOf('.'))
                .replace('/', '.');

        // A class in the default package has no dot, so currentPackage is null and list never adds
        // the class being recompiled. For "a.b.C" the package is "a.b".
        currentPackage = !currentClass.contains(".") ? null
                : currentClass
                        .substring(0, currentClass.lastIndexOf('.'));

        currentBytecode = bytecode;

        this.classInformationService = classInformationService;

        this.jreInfo = jreInfo;
    }

    static JavacFileManager getInstance(
            ClassLoader recompiledClassClassLoader,
            String[] imports,
            String function,
            byte[] bytecode,
            ClassInformationService classInformationService,
            JREInfo jreInfo) {

        // On Java 9 or later this returns a Javac9FileManager instead, built from the same
        // arguments.
        return jreInfo.isJava9Plus() ?
                new Javac9FileManager(
                        recompiledClassClassLoader,
                        imports,
                        function,
                        bytecode,
                        classInformationService,
                        jreInfo) :
                new JavacFileManager(
                        recompiledClassClassLoader,
                        imports,
                        function,
                        bytecode,
                        classInformationService,
                        jreInfo);
    }

    private Class[] getAllLoadedClasses() {

        // Asks the class information service once per instance. A null result is not kept, so it
        // would be requested again.
        if (loadedGuestClasses == null) {
            loadedGuestClasses = classInformationService.getAllLoadedClasses();
        }

        return loadedGuestClasses;
    }

    /**
     * @param className
     *            Dot notation
     */
    static byte[] getClassFile(
            ClassLoader recompiledClassClassLoader,
            String className)
            throws IOException {

        // Turns "a.b.C" into the resource path "a/b/C.class". A nested class must therefore come
        // in binary form, such as "a.b.C$D".
        final String classFile = className.replace('.', '/').concat(".class");

        InputStream stream = ClassLoaderSupport.getResourceAsStream(
                recompiledClassClassLoader,
                classFile);

        // A null return rather than an exception means the loader has no such class file, and
        // getJavaFileForInput passes that on as a null file object.
        if (stream == null) {
            return null;
        } else {

            return InputStreamUtils.getBytes(stream);
        }
    }

    public HashMap<String, GeneratedClassBuffer> getGeneratedClasses() {
        return generatedClasses;
    }

    /**
     * For AbstractClassFile objects this compares class names, so two objects for the same class
     * from different sources count as the same file.
     */
    @Override
    public boolean isSameFile(FileObject left, FileObject right) {
        return left.equals(right);
    }

    /**
     * Returns the same shared DummyClassLoader whatever the location, so nothing can be loaded
     * through the file manager's loader.
     */
    @Override
    public ClassLoader getClassLoader(Location location) {
        if (dummyClassLoader == null) {
            dummyClassLoader = new DummyClassLoader();
        }
        return dummyClassLoader;
    }

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {
        if (file instanceof AbstractClassFile) {
            return ((AbstractClassFile) file).getName();
        } else {
            return null;
        }
    }

    @Override
    public boolean handleOption(String bla, Iterator iterator) {
        return false;
    }

    @Override
    public boolean hasLocation(Location location) {
        return false;
    }

    @Override
    public JavaFileObject getJavaFileForInput(
            Location location,
            String className,
            JavaFileObject.Kind kind)
            throws IOException {

        final byte[] classFile = getClassFile(
                recompiledClassClassLoader,
                className);

        if (classFile != null) {
            return new BytecodeClass(className, classFile);
        } else {
            return null;
        }
    }

    @Override
    public JavaFileObject getJavaFileForOutput(
            Location location,
            String className,
            JavaFileObject.Kind kind,
            FileObject sibling)
            throws IOException {

        if (generatedClasses == null) {
            generatedClasses = new HashMap<String, GeneratedClassBuffer>();
        }

        GeneratedClassBuffer file = new GeneratedClassBuffer(className);
        generatedClasses.put(className, file);

        return file;
    }

    @Override
    public FileObject getFileForInput(
            Location location,
            String packageName,
            String relativeName)
            throws IOException {

        return null;
    }

    @Override
    public FileObject getFileForOutput(
            Location location,
            String packageName,
            String relativeName,
            FileObject sibling)
            throws IOException {

        return null;
    }

    @Override
    public void flush() throws IOException {
        // Nothing to do
    }

    @Override
    public void close() throws IOException {
        // Nothing to do
    }

    @Override
    public int isSupportedOption(String option) {
        return -1;
    }

    /*
     * Lists only a limited set of classes for the requested package, not the
     * whole class path.
     */
    @Override
    public Iterable list(
            Location location,
            String packName,
            Set kinds,
            boolean recurse)
            throws IOException {

        // An empty package name or a recursive listing is reported to the recompiler self test
        // through failIfEnabled.
        if (packName.length() == 0 || recurse) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
        }

        // Only requests that include CLASS get results, so source files are never listed.
        if (!kinds.contains(JavaFileObject.Kind.CLASS)) {
            return Collections.emptyList();
        }

        // renlera classes come only from the agent JAR.
        if (packName.equals("renlera")
                || packName.startsWith("renlera.")) {

            return listArmrClasses(packName);

        } else if (packName.equals(VALVIREL_CORE_ARMR_PATCH_PACKAGE)) {
            // Only CodeImpl is listed for this package, read from the agent JAR.
            return listValvirelClass(CodeImpl.class);
        }

        final HashMap<String, AbstractClassFile> classes =
                new HashMap<String, AbstractClassFile>();

        // The class being recompiled goes in first. Because the later steps skip names already
        // present, its given bytecode wins over any boot path or import copy of the same name.
        if (currentPackage != null && currentPackage.equals(packName)) {
            classes.put(
                    currentClass,
                    new BytecodeClass(currentClass, currentBytecode));
        }

        addBootstrapClasses(classes, packName);
        addGuestImportClasses(classes, packName);

        // Returns the map's values view, so each class name appears once.
        return classes.values();
    }

    /**
     * Keeps only imports whose last dot sits right after packName, which means a class directly in
     * the package or a star import of it. For packName "a.b", "a.b.C" and "a.b.*" pass, while
     * "a.b.c.D" and "a.bx.C" are skipped.
     */
    private void addGuestImportClasses(
            HashMap<String, AbstractClassFile> classes,
            String packName) {

        if (imports == null || imports.length == 0) {
            return;
        }

        final int packageLength = packName.length();

        for (String next : imports) {

            // Reduces a static import to its class by dropping the member: "static a.b.C.m"
            // becomes "a.b.C". A static star import "static a.b.C.*" likewise becomes the class
            // "a.b.C". The trim removes extra spaces after "static".
            if (next.startsWith("static ")) {
                int endIndex = next.lastIndexOf('.');
                next = next.substring(
                        "static ".length(),
                        endIndex)
                        .trim();
            }

            if (!next.startsWith(packName)
                    || next.length() <= packageLength
                    || next.charAt(packageLength) != '.'
                    || next.lastIndexOf('.') != packageLength) {

                continue;
            }

            // A star import lists each loaded class directly in the package. Otherwise the one
            // named class is looked up.
            if (next.endsWith(".*")) {

                addGuestPackage(classes, packName);

            } else {

                addGuestClass(classes, next);
            }
        }
    }

    /**
     * Scans all loaded classes and keeps those whose last dot comes right after packName. For
     * "a.b", "a.b.C" passes and so does the nested "a.b.C$D", since '$' is not a dot, while
     * "a.b.c.D" and "a.bC" fail.
     */
    private void addGuestPackage(
            HashMap<String, AbstractClassFile> classes,
            String packName) {

        for (Class clazz : getAllLoadedClasses()) {

            final String encodedName = clazz.getName();

            if (!encodedName.startsWith(packName)
                    || encodedName.lastIndexOf('.') != packName.length()) {

                continue;
            }

            final String className = clazz.getName();

            // Names already present from the current class, the boot path or an earlier import
            // keep their entry.
            if (!classes.containsKey(className)) {

                classes.put(
                        className,
                        new LoadedClass(
                                recompiledClassClassLoader,
                                className,
                                clazz,
                                classInformationService));
            }
        }
    }

    private void addGuestClass(
            HashMap<String, AbstractClassFile> classes,
            String className) {

        // The lookup goes through getJavaFileForInput, so a subclass that overrides it changes
        // what is listed here as well. Any failure, including a failed cast, simply leaves the
        // class out of the listing.
        try {

            if (!classes.containsKey(className)) {

                JavaFileObject classFile =
                        getJavaFileForInput(
                                StandardLocation.CLASS_PATH,
                                className,
                                JavaFileObject.Kind.CLASS);

                if (classFile != null) {

                    classes.put(className, (AbstractClassFile) classFile);
                }
            }

        } catch (Throwable e) {
            // ignored, the class is just not listed
        }
    }

    /**
     * Looks the class's resource up in the agent JAR and returns a one-element list, or an empty
     * list if the JAR has no such entry.
     */
    private Iterable<ZipFileClass> listValvirelClass(Class clazz) {

        final String className = clazz.getName();

        final String resource = className.replace('.', '/').concat(".class");

        final ArrayList<ZipFileClass> list = new ArrayList<ZipFileClass>(1);

        final ZipEntry entry = VALVIREL_JAR.getEntry(resource);

        if (entry != null) {
            list.add(
                    new ZipFileClass(
                            recompiledClassClassLoader,
                            className,
                            VALVIREL_JAR,
                            entry));
        }

        return list;
    }

    private void addBootstrapClasses(
            HashMap<String, AbstractClassFile> list,
            String packName) {

        // Bootstrap class path URLs are scanned only below Java 9. Each URL goes to
        // addClassesFromURL, and on duplicate names the earlier URLs win.
        if (jreInfo.isJava9Plus()) {
            return;
        }

        for (URL url : Java8Access.getBootstrapURLs()) {
            addClassesFromURL(list, packName, url);
        }
    }

    /**
     * Reads the package from the agent JAR file through the shared per-file cache. The map starts
     * empty, so no guest or boot classes are mixed in.
     */
    private Iterable<AbstractClassFile> listArmrClasses(String packName) {

        final HashMap<String, AbstractClassFile> classes =
                new HashMap<String, AbstractClassFile>();

        addClassesFromZipFile(classes, packName, VALVIREL_JAR_FILE);

        return classes.values();
    }

    private void addClassesFromRootDirectory(
            HashMap<String, AbstractClassFile> classes,
            String packName,
            File rootDir) {

        // With packName "a.b" and root "/cp" on a system using '/', this looks in "/cp/a/b/" and
        // maps "C.class" to "a.b.C". Directory listings are not cached, unlike zip files.
        final String subdirs = packName.replace('.', File.separatorChar)
                + File.separator;

        final File classDir =
                new File(rootDir.getPath() + File.separator + subdirs);

        final File[] contents = classDir.listFiles();

        // A missing directory makes listFiles return null, which is treated the same as an empty
        // one.
        if (contents == null || contents.length == 0) {
            return;
        }

        for (File next : contents) {

            final String name = next.getName();

            if (!name.endsWith(".class")) continue;

            // Files are used under their dotted name, like the names used in the other sources.
            final String simpleName = name.substring(
                    0,
                    name.length() - ".class".length());

            // An empty package name gives the bare simple name with no leading dot.
            final String className = packName.length() == 0 ? simpleName
                    : packName + "." + simpleName;

            if (!classes.containsKey(className)) {
                classes.put(
                        className,
                        new DirectoryClass(
                                recompiledClassClassLoader,
                                className,
                                next));
            }
        }
    }

    private void addClassesFromZipFile(
            HashMap<String, AbstractClassFile> classes,
            String packName,
            File rootFile) {

        // A package already scanned in this file is served from the static cache. The ZipFileClass
        // objects, and the ZipFile they read from, may then belong to an earlier file manager
        // instance.
        final FileCache fileCache = FileCache.getCache(rootFile);

        if (fileCache.writeToMap(packName, classes)) {
            return;
        }

        try {

            ZipFile zipFile;

            // The first archive opened by this instance also creates the map. Later calls reuse an
            // already open ZipFile for the same file.
            if (openZipFiles == null) {

                zipFile = new ZipFile(rootFile);

                openZipFiles = new HashMap<File, ZipFile>();
                openZipFiles.put(rootFile, zipFile);

            } else {

                zipFile = openZipFiles.get(rootFile);

                if (zipFile == null) {
                    zipFile = new ZipFile(rootFile);
                    openZipFiles.put(rootFile, zipFile);
                }
            }

            // For "a.b" the prefix is "a/b/". Entry "a/b/C.class" becomes "a.b.C", while
            // "a/b/c/D.class" is skipped by the slash check after the prefix.
            final String subdirs = packName.replace('.', '/') + '/';

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            ZipEntry next;

            final ArrayList<AbstractClassFile> list =
                    new ArrayList<AbstractClassFile>();

            while (entries.hasMoreElements()) {

                next = entries.nextElement();

                final String name = next.getName();

                if (!name.startsWith(subdirs)
                        || !name.endsWith(".class")
                        // Excludes classes in subpackages
                        || name.indexOf('/', subdirs.length()) >= 0) {

                    continue;
                }

                final String className = name.replace('/', '.').substring(
                        0,
                        name.length() - ".class".length());

                list.add(
                        new ZipFileClass(
                                recompiledClassClassLoader,
                                className,
                                zipFile,
                                next));
            }

            // The list is saved before it is merged, so the second writeToMap fills the caller's
            // map by the same rule as a cache hit and skips names already present.
            fileCache.savePackage(packName, list);
            fileCache.writeToMap(packName, classes);

        } catch (Exception failed) {
            // On failure nothing is saved for the package, so the next listing tries the file
            // again.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
        }
    }

    private void addClassesFromURL(
            HashMap<String, AbstractClassFile> classes,
            String packName,
            URL url) {

        File file = getFileFromURL(url);
        if (file != null) {

            final String path = file.getPath();

            // The path suffix is checked first. A path ending in ".zip" or ".jar" is read as an
            // archive even if it is a directory, other paths are read only when they are
            // directories, and plain files are ignored.
            if (path.endsWith(".zip")
                    || path.endsWith(".jar")) {

                addClassesFromZipFile(classes, packName, file);

            } else if (file.isDirectory()) {

                addClassesFromRootDirectory(classes, packName, file);
            }
        }
    }

    /**
     * @return Null if file is not accessible or doesn't exist.
     */
    private File getFileFromURL(URL url) {

        String file;

        try {

            // The whole URL string is percent-decoded as UTF-8, so "%20" becomes a space before
            // the path is cut out.
            file = URLDecoder.decode(url.toString(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return null;
        }

        int startIndex = 0;
        int endIndex = file.length();

        // Strips the jar wrapper and the file scheme. "jar:file:/x/rt.jar!/java/lang" becomes
        // "/x/rt.jar", and "file:/x/classes/" becomes "/x/classes/".
        if (file.startsWith("jar:")) {

            startIndex = "jar:".length();

            final int endSuffix = file.indexOf("!/");
            if (endSuffix > 0) {
                endIndex = endSuffix;
            }
        }

        if (file.startsWith("file:", startIndex)) {

            startIndex += "file:".length();
        }

        file = file.substring(startIndex, endIndex);

        final File fileRef = new File(file).getAbsoluteFile();

        // A path that is neither an existing file nor a directory gives null, and the caller then
        // skips that URL.
        if (!fileRef.isFile() && !fileRef.isDirectory()) {
            return null;
        }

        return fileRef;
    }

    /**
     * Abstract base implementation to avoid copying some boilerplate code.
     */
    public static abstract class AbstractClassFile
            extends SimpleJavaFileObject {

        final ClassLoader recompiledClassClassLoader;
        final String className;

        /**
         * @param className
         *            Dot notation class name.
         */
        AbstractClassFile(
                ClassLoader recompiledClassClassLoader,
                String className,
                Kind kind) {

            // The URI is the relative path plus the kind's extension. For example, class "a.b.C"
            // gives "a/b/C.class" with Kind.CLASS and "a/b/C.java" with Kind.SOURCE.
            super(
                    URI.create(className.replace('.', '/')
                            .concat(kind.extension)),
                    kind);

            this.recompiledClassClassLoader = recompiledClassClassLoader;
            this.className = className;
        }

        @Override
        public String getName() {
            return className;
        }

        @Override
        public boolean equals(Object other) {

            // Equality goes by class name alone, whatever the subclass or source of the bytes.
            if (other instanceof AbstractClassFile) {
                return getName().equals(((AbstractClassFile) other).getName());
            } else {
                return false;
            }
        }
    }

    public static final class ZipFileClass
            extends AbstractClassFile {

        private ZipFile zipFile;
        private ZipEntry entry;

        ZipFileClass(
                ClassLoader recompiledClassClassLoader,
                String className,
                ZipFile zipFile,
                ZipEntry entry) {

            super(recompiledClassClassLoader, className, Kind.CLASS);
            this.zipFile = zipFile;
            this.entry = entry;
        }

        /**
         * Reads the entry from the ZipFile this object was created with each time the compiler
         * opens it, so that ZipFile must still be open at that point.
         */
        @Override
        public InputStream openInputStream() throws IOException {
            return zipFile.getInputStream(entry);
        }

        @Override
        public String toString() {
            return "ZipFileClass[" + className + "@" + zipFile.getName() + "]";
        }
    }

    public static final class DirectoryClass
            extends AbstractClassFile {

        private File file;

        DirectoryClass(
                ClassLoader recompiledClassClassLoader,
                String className,
                File file) {

            super(recompiledClassClassLoader, className, Kind.CLASS);
            this.file = file;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // Opens a new stream on the class file on each call.
            return new FileInputStream(file);
        }

        @Override
        public String toString() {
            return "DirectoryClass[" + className + "@" + file + "]";
        }
    }

    public static final class BytecodeClass
            extends AbstractClassFile {

        /**
         * Kept by reference and served without any class loader, so a later change to the array
         * shows up in new streams.
         */
        private final byte[] classBytes;

        BytecodeClass(String className, byte[] classBytes) {
            super(null, className, Kind.CLASS);
            this.classBytes = classBytes;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new ByteArrayInputStream(classBytes);
        }

        @Override
        public String toString() {
            return "BytecodeClass[" + className + "]";
        }
    }

    public static final class LoadedClass
            extends AbstractClassFile {

        private Class<?> clazz;
        private final ClassInformationService classInformationService;

        LoadedClass(
                ClassLoader recompiledClassClassLoader,
                String className,
                Class<?> clazz,
                ClassInformationService classInformationService) {

            super(recompiledClassClassLoader, className, Kind.CLASS);
            this.clazz = clazz;
            this.classInformationService = classInformationService;
        }

        @Override
        public InputStream openInputStream()
                throws IOException {

            // Tries the recompiled-class loader first, then the class information service, and
            // finally falls back to an empty array. Opening therefore never fails for a missing
            // class file; the compiler just gets zero bytes.
            byte[] bytecode = getClassFile(
                    recompiledClassClassLoader,
                    clazz.getName());

            if (bytecode == null) {

                ClassFileInfo info =
                        classInformationService.getBytecodeForClass(clazz);

                if (info != null) {
                    bytecode = info.getBytesTrimmed();
                } else {
                    bytecode = new byte[0];
                }
            }

            return new ByteArrayInputStream(bytecode);
        }

        @Override
        public String toString() {
            return "LoadedClass["
                    + className + "@"
                    + clazz.getClassLoader()
                    + "]";
        }
    }

    public static final class GeneratedClassBuffer
            extends AbstractClassFile {

        private ByteArrayOutputStream buffer;

        GeneratedClassBuffer(String className) {
            super(null, className, Kind.CLASS);
        }

        /**
         * Requires openOutputStream to have been called first, since the buffer is created there.
         */
        public byte[] getBytes() {
            return buffer.toByteArray();
        }

        @Override
        public OutputStream openOutputStream()
                throws IOException {

            // Repeated opens return the same buffer, so later writes append to what earlier writes
            // left.
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
            }

            return buffer;
        }

        @Override
        public String toString() {
            return "GeneratedClassBuffer[" + className + "]";
        }
    }

    /**
     * Refuses every class and resource lookup, so anything requested through getClassLoader finds
     * nothing.
     */
    private static final class DummyClassLoader
            extends ClassLoader
            implements ValvirelClassLoader {

        @Override
        public Class loadClass(String name)
                throws ClassNotFoundException {

            throw new ClassNotFoundException();
        }

        @Override
        public URL getResource(String name) {
            return null;
        }

        @Override
        public Enumeration<URL> getResources(String name)
                throws IOException {

            return CollectionsAccess.get().emptyEnumeration();
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return null;
        }
    }

    /**
     * Holds source text in memory as a SOURCE-kind object whose URI ends in ".java". The flag
     * passed to getCharContent is ignored.
     */
    public static final class SourceCodeBuffer
            extends AbstractClassFile {

        private String sourceCode;

        SourceCodeBuffer(String className, String sourceCode) {
            super(null, className, Kind.SOURCE);
            this.sourceCode = sourceCode;
        }

        @Override
        public CharSequence getCharContent(boolean bla)
                throws IOException {
            return sourceCode;
        }

        @Override
        public String toString() {
            return "SourceCodeBuffer[" + className + "]";
        }
    }
}
