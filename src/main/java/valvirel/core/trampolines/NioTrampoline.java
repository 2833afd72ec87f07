/*
 * Runs before JDK NIO file operations, each static hook bound to its target method by its
 * EnterHookFor annotation, and decides whether the operation may go on. Each hook turns its
 * Path-like argument into a string with toString and passes it to the one shared implementation
 * held in impl. It asks for a read check, a write check or both, and then a path-traversal check,
 * in that order. The first denial throws: a read or write denial throws the exception built by
 * makeNoSuchFileException, and a traversal denial throws FileTrampoline.makePathException. Hooks
 * that take open options let impl turn those options into read and write flags before checking,
 * through verifyPath. Every path that does not throw returns null.
 */
package valvirel.core.trampolines;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import valvirel.core.hook.EnterHookFor;

/**
 * Subclasses supply the policy through the abstract event methods and the option classifiers. All
 * hooks are static, so they reach that policy only through the instance stored in impl, and a
 * subclass must be constructed before any hook runs.
 */
public abstract class NioTrampoline extends BootstrapTrampoline
{
    /**
     * Joins a directory and a name prefix when temp-file and temp-directory paths are built for
     * checking, for example "/tmp" + "/" + "log" gives "/tmp/log" where the separator is "/".
     */
    private static final String SEPARATOR = System.getProperty("file.separator");

    /**
     * Shared policy instance read by every static hook. It is written only by the constructor, and
     * only while still null.
     */
    private static NioTrampoline impl;

    /**
     * The first subclass instance constructed becomes impl. Any later instance leaves the field
     * unchanged, so its event methods are never called by these hooks.
     */
    protected NioTrampoline() {
        // Only the first instance is stored. If this guard were dropped, each later instance would
        // replace the policy the hooks consult.
        if (NioTrampoline.impl == null) {
            NioTrampoline.impl = this;
        }
    }

    /**
     * Returns false to reject a path. The hooks then throw FileTrampoline.makePathException
     * instead of the exception made by makeNoSuchFileException. Every check path here calls it
     * after the read and write checks, and only when those passed.
     */
    protected abstract boolean pathTraversalEvent(String path);
    /**
     * Returns false to deny reading the path. A denial makes the hook throw whatever
     * makeNoSuchFileException builds for that path.
     */
    protected abstract boolean readEvent(String path);
    /**
     * Returns false to deny writing, creating, deleting or changing attributes of the path. A
     * denial also throws the exception from makeNoSuchFileException.
     */
    protected abstract boolean writeEvent(String path);
    /**
     * Builds the exception thrown on a read or write denial. The hooks throw the returned object,
     * so it must not be null.
     */
    protected abstract IOException makeNoSuchFileException(String path);
    /**
     * Maps an option set to a flag array read by verifyPath, where index 0 asks for the read check
     * and index 1 for the write check. The array needs at least two elements.
     */
    protected abstract boolean[] isReadWrite(Set<?> options);
    /**
     * Array counterpart of the set classifier, used for varargs OpenOption parameters. It returns
     * the same two-flag layout.
     */
    protected abstract boolean[] isReadWrite(Object[] options);

    /**
     * Serves the hooks whose target takes a Set of open options, such as channel open and
     * newByteChannel. The policy, not this class, decides which options mean read or write.
     */
    private static void verifyPath(Object oPath, Set<?> st) throws IOException {
        boolean [] isReadWrite = NioTrampoline.impl.isReadWrite(st);
        verifyPath(oPath, isReadWrite);
    }
    /**
     * Serves the hooks whose target takes an OpenOption varargs array, such as newInputStream.
     */
    private static void verifyPath(Object oPath, Object [] st) throws IOException {
        boolean [] isReadWrite = NioTrampoline.impl.isReadWrite(st);
        verifyPath(oPath, isReadWrite);
    }
    // isReadWrite[0] requests a read check, isReadWrite[1] a write check
    private static void verifyPath(Object oPath, boolean [] isReadWrite) throws IOException {
        // A null path gets no checks and the method returns normally. The flag array is not
        // inspected in that case.
        if(oPath == null)
            return;

        // The checked string is whatever the argument's toString yields. Relative and absolute
        // forms of the same file reach the events as different strings.
        String path = oPath.toString();

        // Checks run in a fixed order and stop at the first denial. With flags {true, true} and
        // the read denied, writeEvent and pathTraversalEvent are never called.
        if(isReadWrite[0] && !NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(isReadWrite[1] && !NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        // Runs whatever the flags say. Even with {false, false}, the traversal check still decides
        // the outcome.
        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //// Classes AbstractFileSystemProvider and subclasses

    /**
     * sun.nio.fs.AbstractFileSystemProvider#
     * void delete(Path path)
     */
    @EnterHookFor(
            method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V",
            jre = "ANY_7_PLUS"
    )
    public static Object abstractFileSystemProvider_delete(
            Object thiz, 
            Class _clazz,
            Object oPath
    ) throws IOException {
        // A null path skips every check. The hook returns normally and the provider call is not
        // blocked here.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // Deletion counts as a write, so only writeEvent is consulted and readEvent is never
        // called for it.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        // The traversal check runs only after the write check has passed.
        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /**
     * sun.nio.fs.AbstractFileSystemProvider#
     * boolean deleteIfExists(Path path)
     */
    @EnterHookFor(
            method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z",
            jre = "ANY_7_PLUS"
    )
    public static Object abstractFileSystemProvider_deleteIfExists(
            Object thiz,
            Class _clazz,
            Object oPath
    ) throws IOException {
        // Handled exactly like delete: null is skipped, then the write check, then the traversal
        // check. Whether the file exists plays no part.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //// Class AsynchronousFileChannel

    @EnterHookFor(
            method = "java/nio/channels/AsynchronousFileChannel.open(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;",
            jre = "ANY_7_PLUS"
    )
    public static Object asynchronousFileChannel_open(
            Object thiz,
            Class _clazz,
            Object oPath,
            Set<?> options,
            Object executor,
            Object[] attrs
    ) throws IOException {
        // The option set decides the read and write checks through the policy. The executor and
        // file attributes take no part in the decision.
        verifyPath(oPath, options);
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //// Class FileChannel

    @EnterHookFor(
        method = "java/nio/channels/FileChannel.open(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;",
        jre = "ANY_7_PLUS"
    )
    public static Object fileChannel_open(
            Object thiz,
            Class _clazz,
            Object oPath,
            Set<?> options,
            Object[] attrs) throws IOException
    {
        // Same decision as the asynchronous open: the option set is classified into read and write
        // flags, and the attributes are ignored.
        verifyPath(oPath, options);
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //// Class FileChannelImpl

    @EnterHookFor(
        method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;",
        jre = "ANY_7_PLUS"
    )
    public static Object fileChannelImpl_open(
            Object thiz,
            Class _clazz,
            FileDescriptor fd,
            String path,
            boolean readable,
            boolean writable,
            Object parent
    ) throws IOException {
        // The path arrives as a String along with explicit flags, so no toString conversion and no
        // option classification are needed.
        if(path == null)
            return null;

        // The caller's flags pick the checks directly. With readable true and writable false, only
        // readEvent runs before the traversal check.
        if (readable && !NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        // Reached only if the read check passed or was not requested. A denial here throws before
        // the traversal check.
        if (writable && !NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }              
        
    /**
     * Variant of the FileChannelImpl open hook whose target also takes an append flag. Append
     * widens both access checks.
     */
    @EnterHookFor(
        method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;",
        jre = "ANY_7_PLUS"
    )
    public static Object fileChannelImpl_open2(
           Object thiz,
           Class _clazz,
           FileDescriptor fd,
           String path,
           boolean readable,
           boolean writable,
           boolean append,
           Object parent
    ) throws IOException {
        // A null path string skips all checks, as in the overload without append.
        if(path == null)
            return null;

        // append requires both the read and the write check
        if (((readable || append) && !NioTrampoline.impl.readEvent(path)))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        // With readable false, writable false and append true, both readEvent and writeEvent run.
        // With all three false, only the traversal check runs.
        if (((writable || append) && !NioTrampoline.impl.writeEvent(path)))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        // The traversal check runs last, after any requested access checks.
        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }              

    /////////////////////////////////////////////////////////////////////////////////
    //// Class Files

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.readAllLines(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/util/List;",
        jre = "ANY_7"
    )
    public static Object files_readAllLines(
        Object thiz,
        Class _clazz,
        Object oPath,
        Charset charset
    ) throws IOException {
        // Bound only to the Java 7 signature per its jre value. The charset is not consulted, and
        // reading all lines counts as a read only.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A read denial throws before the traversal check is reached.
        if(!NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.newInputStream(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/InputStream;",
        jre = "ANY_7_PLUS"
    )
    public static Object files_newInputStream(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object[] openOptions
    ) throws IOException {
        // Unlike newOutputStream, this hook lets the policy classify the varargs options. Whether
        // an empty options array triggers a read check is decided by the policy's isReadWrite.
        verifyPath(oPath, openOptions);
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.newOutputStream(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/OutputStream;",
        jre = "ANY_7_PLUS"
    )
    public static Object files_newOutputStream(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object[] openOptions
    ) throws IOException {
        // Options are not classified here. A null path skips the checks, otherwise a write check
        // is made whatever options were passed.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // Any output stream open counts as a write, regardless of the options passed.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;",
        jre = "ANY_7_PLUS"
    )
    public static Object files_newByteChannel(
           Object thiz,
           Class _clazz,
           Object oPath,
           Set<?> openOptions,
           Object attrs
    ) throws IOException {
        // The Set of open options decides which access checks run. The attrs value is not
        // consulted.
        verifyPath(oPath, openOptions);
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.createFile(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
        jre = "ANY_7_PLUS"
    )
    public static Object files_createFile(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object attrs) throws IOException {

        // Creating a file is checked as a write on the new file's own path.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createDirectory(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object attrs
    ) throws IOException {
        // Creating a directory is a write on the directory path.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createDirectories(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createDirectories(Object thiz, Class _clazz, Object oPath, Object attrs) throws IOException {

        // Only the final path string is checked. Any parent directories the target creates along
        // the way get no separate event.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createTempFile(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createTempFilePSS(
            Object thiz, Class _clazz, Object oDir, String prefix, String suffix, Object attrs
    ) throws IOException {

        // A null directory skips all checks, even when a prefix or suffix is given.
        if(oDir == null)
            return null;

        String path = oDir.toString();

        // Builds an approximate target for checking. With dir "/tmp", prefix "log" and suffix
        // ".txt", the checked string is "/tmp/log.txt" on a "/" separator, while the real file
        // name also has a generated part between prefix and suffix.
        if(prefix != null)
            path = path + SEPARATOR + prefix;

        // The suffix is appended straight after the prefix with no separator, so a null prefix
        // gives "/tmp.txt" for the example above.
        if(suffix != null)
            path = path + suffix;

        // Only a write check is made, on the built string.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createTempFile(Ljava/lang/String;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createTempFileSS(
            Object thiz, Class _clazz, String prefix, String suffix, Object attrs
    ) throws IOException {

        // This overload has no directory argument, so the string checked is built from prefix and
        // suffix alone.
        String path = null;
        // Starts the string from the prefix when one is given. The suffix branch below then joins
        // onto it.
        if(prefix != null)
            path = prefix;

        if(suffix != null) {
            // A lone suffix becomes the whole path. When both are given they are joined with the
            // separator, so prefix "a" and suffix "b" give "a/b" on a "/" separator.
            if(path == null)
                path = suffix;
            else
                path = path + SEPARATOR + suffix;
        }

        // With both prefix and suffix null, path stays null and the write check is skipped.
        if(path != null && !NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createTempDirectory(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createTempDirectoryPS(
            Object thiz, Class _clazz, Object oDir, String prefix, Object attrs
    ) throws IOException {

        // A null directory skips all checks, whatever the prefix.
        if(oDir == null)
            return null;

        String path = oDir.toString();

        // With dir "/var/tmp" and prefix "job", the checked string is "/var/tmp/job". With no
        // prefix, it is the directory itself.
        if(prefix != null)
            path = path + SEPARATOR + prefix;

        // Creating the temp directory is a write on the built string.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createTempDirectory(Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createTempDirectoryS(
            Object thiz, Class _clazz, String prefix, Object attrs
    ) throws IOException {

        // Without a directory argument, the prefix alone is the checked string.
        String path = prefix;

        // A null prefix skips the write check.
        if(path != null && !NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createSymbolicLink(
            Object thiz,
            Class _clazz,
            Object oLink,
            Object oTarget,
            Object attrs
    ) throws IOException {

        // Only the link's own location is checked. The target path is not passed to any event, so
        // a link may point anywhere.
        if(oLink == null)
            return null;

        String path = oLink.toString();

        // Creating the link is a write at its location.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_createLink(
        Object thiz,
        Class _clazz,
        Object oLink,
        Object oExisting
    ) throws IOException {

        // Only the new link path is checked, with a write event. The existing file is not
        // read-checked.
        if(oLink == null)
            return null;

        String path = oLink.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.delete(Ljava/nio/file/Path;)V",
            jre = "ANY_7_PLUS"
    )
    public static Object files_delete(
            Object thiz,
            Class _clazz,
            Object oPath
    ) throws IOException {

        // Same checks as the provider-level delete hook: skip on null, then write, then traversal.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.deleteIfExists(Ljava/nio/file/Path;)Z",
            jre = "ANY_7_PLUS"
    )
    public static Object files_deleteIfExists(
            Object thiz,
            Class _clazz,
            Object oPath
    ) throws IOException {

        // Checked the same way as delete, with no dependence on whether the file exists.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_copy(
            Object thiz,
            Class _clazz,
            Object oSource,
            Object oTarget,
            Object[] options
    ) throws IOException {

        // Source and target are checked independently. A null side is skipped, while the other
        // side is still checked.
        if(oSource != null) {
            String path = oSource.toString();

            // The source needs only read permission for a copy.
            if(!NioTrampoline.impl.readEvent(path))
                throw NioTrampoline.impl.makeNoSuchFileException(path);

            if(!NioTrampoline.impl.pathTraversalEvent(path))
                throw FileTrampoline.makePathException(path);
        }

        // Runs only after the source checks passed. If the source is allowed but the target's
        // write is denied, both source events have already run before the exception.
        if(oTarget != null) {
            String path = oTarget.toString();

            // The target receives data, so it needs the write check.
            if(!NioTrampoline.impl.writeEvent(path))
                throw NioTrampoline.impl.makeNoSuchFileException(path);

            if(!NioTrampoline.impl.pathTraversalEvent(path))
                throw FileTrampoline.makePathException(path);
        }

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////    
    @EnterHookFor(
            method = "java/nio/file/Files.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_move(
            Object thiz,
            Class _clazz,
            Object oSource,
            Object oTarget,
            Object[] options
    ) throws IOException {

        // Checked like copy, but the source also needs the write check because moving removes
        // it.
        if(oSource != null) {
            // The source is checked first, in the order read, write, traversal. A denial at any
            // step stops before the target is looked at.
            String path = oSource.toString();

            if(!NioTrampoline.impl.readEvent(path))
                throw NioTrampoline.impl.makeNoSuchFileException(path);

            if(!NioTrampoline.impl.writeEvent(path))
                throw NioTrampoline.impl.makeNoSuchFileException(path);

            if(!NioTrampoline.impl.pathTraversalEvent(path))
                throw FileTrampoline.makePathException(path);
        }

        // The target gets the same write and traversal checks as a copy target.
        if(oTarget != null) {
            String path = oTarget.toString();

            if(!NioTrampoline.impl.writeEvent(path))
                throw NioTrampoline.impl.makeNoSuchFileException(path);

            if(!NioTrampoline.impl.pathTraversalEvent(path))
                throw FileTrampoline.makePathException(path);
        }

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_setAttribute(
            Object thiz,
            Class _clazz,
            Object oPath,
            String attribute, 
            Object value,
            Object options
    ) throws IOException {

        // The attribute name and value do not affect the decision. Any attribute change is treated
        // as a write.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.setPosixFilePermissions(Ljava/nio/file/Path;Ljava/util/Set;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_setPosixFilePermissions(
            Object thiz,
            Class _clazz,
            Object oPath,
            Set<?> perms) throws IOException {

        // Changing permissions is checked as a write. The permission set itself is not inspected.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.setOwner(Ljava/nio/file/Path;Ljava/nio/file/attribute/UserPrincipal;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_setOwner(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object owner
    ) throws IOException {

        // Changing the owner is a write on the path. The owner value is not inspected.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.setLastModifiedTime(Ljava/nio/file/Path;Ljava/nio/file/attribute/FileTime;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_setLastModifiedTime(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object time
    ) throws IOException {

        // A null time also skips all checks, not only a null path.
        if(time == null || oPath == null)
            return null;

        String path = oPath.toString();

        // Setting the modification time is treated as a write.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.newBufferedReader(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/io/BufferedReader;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_newBufferedReader(
            Object thiz,
            Class _clazz,
            Object oPath,
            Charset cs
    ) throws IOException {

        // Opening a reader is a read check only. The charset is ignored.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A read denial throws before the traversal check.
        if(!NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.newBufferedWriter(Ljava/nio/file/Path;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/io/BufferedWriter;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_newBufferedWriter(
        Object thiz,
        Class _clazz,
        Object oPath,
        Charset cs,
        Object options
    ) throws IOException {

        // Like newOutputStream, the options are not classified. Any writer open is a write check.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.copy(Ljava/io/InputStream;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)J",
            jre = "ANY_7_PLUS"
    )
    public static Object files_copyIS(
            Object thiz,
            Class _clazz,
            Object in,
            Object oTarget,
            Object options
    ) throws IOException {

        // A null input stream skips all checks, even when the target path is non-null.
        if(in == null)
            return null;

        if(oTarget == null)
            return null;

        String path = oTarget.toString();

        // Only the target path is checked, as a write, because the data source is a stream and not
        // a file path.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.copy(Ljava/nio/file/Path;Ljava/io/OutputStream;)J",
            jre = "ANY_7_PLUS"
    )
    public static Object files_copyOS(
            Object thiz,
            Class _clazz,
            Object oSource,
            Object out
    ) throws IOException {

        // A null output stream skips all checks, even when the source path is non-null.
        if(out == null)
            return null;

        if(oSource == null)
            return null;

        String path = oSource.toString();

        // Only the source file is checked, as a read, because the destination is a stream.
        if(!NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.readAllBytes(Ljava/nio/file/Path;)[B",
            jre = "ANY_7_PLUS"
    )
    public static Object files_readAllBytes(
            Object thiz,
            Class _clazz,
            Object oPath
    ) throws IOException {

        // Reading all bytes is a read check only.
        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A read denial throws before the traversal check.
        if(!NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
        method = "java/nio/file/Files.readString(Ljava/nio/file/Path;Ljava/nio/charset/Charset;)Ljava/lang/String;",
        jre = "ANY_11_PLUS"
    )
    public static Object files_readString(
        Object thiz,
        Class _clazz,
        Object oPath,
        Charset cs
    ) throws IOException {

        // Bound only to Java 11 and later per its jre value. A null path or a null charset skips
        // all checks.
        if(oPath == null)
            return null;

        if(cs == null)
            return null;

        if(oPath == null)
            return null;

        String path = oPath.toString();

        // A read denial throws before the traversal check.
        if(!NioTrampoline.impl.readEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.write(Ljava/nio/file/Path;[B[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_write(
            Object thiz,
            Class _clazz,
            Object oPath,
            byte[] bytes,
            Object options
    ) throws IOException {

        // A null byte array skips the checks, but an empty array is non-null and is still checked.
        // The bytes are never inspected.
        if(bytes == null || oPath == null)
            return null;

        String path = oPath.toString();

        // Any write of bytes is a write check on the path, whatever options were passed.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.write(Ljava/nio/file/Path;Ljava/lang/Iterable;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;",
            jre = "ANY_7_PLUS"
    )
    public static Object files_write(
            Object thiz,
            Class _clazz,
            Object oPath,
            Object lines,
            Charset cs,
            Object options
    ) throws IOException {

        // Overload for a collection of lines: a null lines value or path skips the checks, and the
        // lines are not inspected.
        if(lines == null || oPath == null)
            return null;

        String path = oPath.toString();

        // Same write-then-traversal order as the byte-array overload.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////
    @EnterHookFor(
            method = "java/nio/file/Files.writeString(Ljava/nio/file/Path;Ljava/lang/CharSequence;Ljava/nio/charset/Charset;[Ljava/nio/file/OpenOption;)Ljava/nio/file/Path;",
            jre = "ANY_11_PLUS"
    )
    public static Object files_writeString(
        Object thiz,
        Class _clazz,
        Object oPath,
        CharSequence csq,
        Charset cs,
        Object options
    ) throws IOException {

        // Any of path, text or charset being null skips all checks. Otherwise only a write check
        // and the traversal check run.
        if(oPath == null || csq == null || cs == null)
            return null;

        String path = oPath.toString();

        // A write denial throws before the traversal check.
        if(!NioTrampoline.impl.writeEvent(path))
            throw NioTrampoline.impl.makeNoSuchFileException(path);

        if(!NioTrampoline.impl.pathTraversalEvent(path))
            throw FileTrampoline.makePathException(path);

        return null;
    }
}
