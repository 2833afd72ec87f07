/*
 * Checks file, process and class-loader resource operations against a policy before running the
 * real JDK call. The static methods cover java.io.File, RandomAccessFile, FileInputStream,
 * FileOutputStream, Runtime.exec, ProcessBuilder.start and URLClassLoader resource lookup. Most
 * ask one shared subclass instance through the event predicates: a path check first, then read,
 * write or exec. If allowed, they run the real call; if refused, they throw an IOException worded
 * like the platform's own error, or return false, 0L or null. Resource lookup, the Java 6
 * permission setters, canExecute and the disk-space queries are handed entirely to the subclass's
 * Impl methods. A subclass must be constructed before any static method runs, since each one
 * dereferences impl.
 */
package valvirel.core.trampolines;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.InvokeHookFor;

public abstract class FileTrampoline extends BootstrapTrampoline
{

    /**
     * Internal JVM form of this class's name, e.g. "valvirel/core/trampolines/FileTrampoline", the
     * same slash style the hook descriptors below use.
     */
    public static final String SLASH_NAME = FileTrampoline.class.getName().replace( '.', '/' );

    /**
     * The policy every static method consults, shared across all callers; it is set once by the
     * first constructor call and is null until then.
     */
    private static FileTrampoline impl;

    @SuppressWarnings( "hiding" )
    protected FileTrampoline( )
    {
        // Only the first constructed subclass is kept; later instances leave impl unchanged.
        if( FileTrampoline.impl == null )
        {
            FileTrampoline.impl = this;
        }
    }

    /**
     * Policy predicates: true lets the hooked operation proceed, false makes the caller refuse.
     * The path check runs before read or write checks wherever both are used.
     */
    protected abstract boolean pathTraversalEvent( File dir );
    protected abstract boolean readEvent( File file );
    protected abstract boolean writeEvent( File file );
    protected abstract boolean execEvent( String[ ] cmdarray, String[ ] envp, File dir );
    protected abstract boolean execEvent( File file );
    protected abstract boolean execEvent( ProcessBuilder builder );

    /**
     * Splits a single command string so the exec overloads can pass an array to execEvent and
     * report cmdarray[0] when refused; the real exec still receives the unsplit string.
     */
    protected abstract String[ ] toCommandArray( String command );

    /**
     * Resource lookups are decided entirely by the subclass; its result is returned as an untyped
     * Object.
     */
    protected abstract Object findResourceImpl( ClassLoader loader, String name );
    protected abstract Object findResourcesImpl( ClassLoader loader, String name );

    /**
     * The Java 6 permission setters and canExecute get no pre-check here; the subclass both
     * decides and performs them.
     */
    protected abstract boolean setWritableImpl( File file, boolean writable, boolean ownerOnly );
    protected abstract boolean setWritableImpl( File file, boolean writable );
    protected abstract boolean setReadableImpl( File file, boolean readable, boolean ownerOnly );
    protected abstract boolean setReadableImpl( File file, boolean readable );
    protected abstract boolean setExecutableImpl( File file, boolean executable, boolean ownerOnly );
    protected abstract boolean setExecutableImpl( File file, boolean executable );
    protected abstract boolean canExecuteImpl( File file );

    /**
     * Disk-space queries are likewise answered wholly by the subclass.
     */
    protected abstract long getTotalSpaceImpl( File file );
    protected abstract long getFreeSpaceImpl( File file );
    protected abstract long getUsableSpaceImpl( File file );

    /**
     * A refused read is reported like a missing file, e.g. "/tmp/a.txt (No such file or
     * directory)".
     */
    private static FileNotFoundException makeReadException( final String name )
    {
        return new FileNotFoundException( name + " (No such file or directory)" );
    }

    private static IOException makeWriteException( final String name )
    {
        return new IOException( "Permission denied to write " + name );
    }

    /**
     * Builds, for example, Cannot run program "ls" in directory "/tmp"; the directory clause is
     * left out when dir is null.
     */
    private static IOException makeExecException( final String cmdarray, final File dir )
    {
        final StringBuilder msg = new StringBuilder();
        msg.append( "Cannot run program \"" );
        msg.append( cmdarray );
        msg.append( '\"' );
        if( dir != null )
        {
            msg.append( " in directory \"" );
            msg.append( dir );
            msg.append( '\"' );
        }
        return new IOException( msg.toString() );
    }

    /**
     * Thrown by the pre-checks when pathTraversalEvent refuses; the message is the fixed text
     * "Invalid file path".
     */
    static FileNotFoundException makePathException( final String name )
    {
        return new FileNotFoundException( "Invalid file path" );
    }

    // Hooks

    @EnterHookFor( method = "java/net/URLClassLoader.findResource(Ljava/lang/String;)Ljava/net/URL;" )
    public static Object findResource( final Object method, final ClassLoader loader, final String name )
    {
        // Passes the loader and name to the subclass and returns its answer unchanged; the method
        // argument is not forwarded.
        return FileTrampoline.impl.findResourceImpl( loader, name );
    }

    @EnterHookFor( method = "java/net/URLClassLoader.findResources(Ljava/lang/String;)Ljava/util/Enumeration;" )
    public static Object findResources( final Object method, final ClassLoader loader, final String name )
    {
        return FileTrampoline.impl.findResourcesImpl( loader, name );
    }

    /**
     * Pre-check for RandomAccessFile(String, String); a null name or mode skips all checks.
     */
    public static void java_io_RandomAccessFile( final String name, final String mode ) throws IOException
    {
        if( ( name != null ) && ( mode != null ) )
        {
            final File file = new File( name );
            FileTrampoline.checkRandomAccessFile( file, mode );
        }
    }

    /**
     * Same pre-check for the File-based constructor; null file or mode skips it.
     */
    public static void java_io_RandomAccessFile( final File file, final String mode ) throws IOException
    {
        if( ( file != null ) && ( mode != null ) )
        {
            FileTrampoline.checkRandomAccessFile( file, mode );
        }
    }

    /**
     * The path check always runs first, then the mode picks the further checks. With "r" only
     * readEvent runs. With "rw", "rws" or "rwd", readEvent and then writeEvent both run, so a
     * write-only grant still fails with the read exception. Any other mode string passes after the
     * path check alone.
     */
    private static void checkRandomAccessFile( final File file, final String mode ) throws IOException
    {
        if( !FileTrampoline.impl.pathTraversalEvent( file ) )
        {
            throw FileTrampoline.makePathException( file.getPath() );
        }
        if( mode.equals( "r" ) )
        {
            if( !FileTrampoline.impl.readEvent( file ) )
            {
                throw FileTrampoline.makeReadException( file.getPath() );
            }
        }
        else if( mode.equals( "rw" ) || mode.equals( "rws" ) || mode.equals( "rwd" ) )
        {
            if( !FileTrampoline.impl.readEvent( file ) )
            {
                throw FileTrampoline.makeReadException( file.getPath() );
            }
            if( !FileTrampoline.impl.writeEvent( file ) )
            {
                throw FileTrampoline.makeWriteException( file.getPath() );
            }
        }
    }

    /**
     * Converts the name to a File and reuses the File overload, so both constructors get the same
     * checks; a null name skips them.
     */
    public static void java_io_FileInputStream( final String name ) throws IOException
    {
        if( name != null )
        {
            final File file = new File( name );
            FileTrampoline.java_io_FileInputStream( file );
        }
    }

    /**
     * Reading needs the path check, then readEvent; each refusal throws its own exception.
     */
    public static void java_io_FileInputStream( final File file ) throws IOException
    {
        if( file != null )
        {
            if( !FileTrampoline.impl.pathTraversalEvent( file ) )
            {
                throw FileTrampoline.makePathException( file.getPath() );
            }
            if( !FileTrampoline.impl.readEvent( file ) )
            {
                throw FileTrampoline.makeReadException( file.getPath() );
            }
        }
    }

    /**
     * The one-argument form delegates with append set to false.
     */
    public static void java_io_FileOutputStream( final String name ) throws IOException
    {
        FileTrampoline.java_io_FileOutputStream( name, false );
    }

    /**
     * Converts the name to a File and forwards it to the File overload.
     */
    public static void java_io_FileOutputStream( final String name, final boolean append ) throws IOException
    {
        if( name != null )
        {
            final File file = new File( name );
            FileTrampoline.java_io_FileOutputStream( file, false );
        }
    }

    /**
     * Delegates to the two-argument File overload.
     */
    public static void java_io_FileOutputStream( final File file ) throws IOException
    {
        FileTrampoline.java_io_FileOutputStream( file, false );
    }

    /**
     * Writing needs the path check, then writeEvent; append plays no part in either check, and a
     * null file skips both.
     */
    public static void java_io_FileOutputStream( final File file, final boolean append ) throws IOException
    {
        if( file != null )
        {
            if( !FileTrampoline.impl.pathTraversalEvent( file ) )
            {
                throw FileTrampoline.makePathException( file.getPath() );
            }
            if( !FileTrampoline.impl.writeEvent( file ) )
            {
                throw FileTrampoline.makeWriteException( file.getPath() );
            }
        }
    }

    /**
     * Asks execEvent with the whole builder; only if it is allowed does the real start run. A
     * refusal reports the first command element and the builder's directory. With an empty command
     * list, get(0) throws IndexOutOfBoundsException.
     */
    @InvokeHookFor( method = "java/lang/ProcessBuilder.start()Ljava/lang/Process;" )
    public static Process start( final ProcessBuilder builder ) throws IOException
    {
        if( FileTrampoline.impl.execEvent( builder ) )
        {
            return builder.start();
        }
        final String cmdarray = builder.command().get( 0 );
        final File dir = builder.directory();
        throw FileTrampoline.makeExecException( cmdarray, dir );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, String command ) throws IOException
    {
        // The split array is what the policy sees; runtime.exec below still gets the original
        // string.
        final String[ ] cmdarray = FileTrampoline.impl.toCommandArray( command );
        if( FileTrampoline.impl.execEvent( cmdarray, null, null ) )
        {
            // The call goes to the Runtime instance passed in, with the same arguments as the
            // hooked call.
            return runtime.exec( command );
        }
        // The refusal message names only the first token, with no directory for this overload.
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], null );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, String command, final String[ ] envp )
            throws IOException
    {
        // Same flow as the one-argument form, with envp passed to both the policy and the real
        // call.
        final String[ ] cmdarray = FileTrampoline.impl.toCommandArray( command );
        if( FileTrampoline.impl.execEvent( cmdarray, envp, null ) )
        {
            return runtime.exec( command, envp );
        }
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], null );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, String command, final String[ ] envp,
            final File dir ) throws IOException
    {
        final String[ ] cmdarray = FileTrampoline.impl.toCommandArray( command );
        // The working directory reaches the policy and, when refused, the error message.
        if( FileTrampoline.impl.execEvent( cmdarray, envp, dir ) )
        {
            return runtime.exec( command, envp, dir );
        }
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], dir );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, final String[ ] cmdarray ) throws IOException
    {
        // Array overloads give the caller's array straight to the policy without splitting;
        // cmdarray[0] is read only on refusal.
        if( FileTrampoline.impl.execEvent( cmdarray, null, null ) )
        {
            return runtime.exec( cmdarray );
        }
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], null );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, final String[ ] cmdarray, final String[ ] envp )
            throws IOException
    {
        // Same as above with an environment but no directory.
        if( FileTrampoline.impl.execEvent( cmdarray, envp, null ) )
        {
            return runtime.exec( cmdarray, envp );
        }
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], null );
    }

    @InvokeHookFor( method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;" )
    public static Process exec( final Runtime runtime, final String[ ] cmdarray, final String[ ] envp,
            final File dir ) throws IOException
    {
        // Full form: the array, environment and directory all reach the policy, and the directory
        // appears in the refusal message.
        if( FileTrampoline.impl.execEvent( cmdarray, envp, dir ) )
        {
            return runtime.exec( cmdarray, envp, dir );
        }
        throw FileTrampoline.makeExecException( cmdarray[ 0 ], dir );
    }

    @InvokeHookFor( method = "java/io/File.getCanonicalPath()Ljava/lang/String;" )
    public static String getCanonicalPath( final File file ) throws IOException
    {
        // Canonicalisation needs only readEvent; no path check runs here, and a refusal throws a
        // generic "Permission denied".
        if( FileTrampoline.impl.readEvent( file ) )
        {
            return file.getCanonicalPath();
        }
        throw new IOException( "Permission denied" );
    }

    @InvokeHookFor( method = "java/io/File.getCanonicalFile()Ljava/io/File;" )
    public static File getCanonicalFile( final File file ) throws IOException
    {
        // Same rule as getCanonicalPath.
        if( FileTrampoline.impl.readEvent( file ) )
        {
            return file.getCanonicalFile();
        }
        throw new IOException( "Permission denied" );
    }

    @InvokeHookFor( method = "java/io/File.canRead()Z" )
    public static boolean canRead( final File file )
    {
        // Both checks use short-circuit ||, so readEvent is not asked once the path check fails; a
        // refusal looks like an unreadable file.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.canRead();
    }

    @InvokeHookFor( method = "java/io/File.canWrite()Z" )
    public static boolean canWrite( final File file )
    {
        // Write access needs the path check, writeEvent, and then readEvent; failing any of them
        // returns false.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return false;
        }
        if( !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.canWrite();
    }

    @InvokeHookFor( method = "java/io/File.exists()Z" )
    public static boolean exists( final File file )
    {
        // A refused file is reported as absent, matching what File.exists gives for a missing
        // file.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.exists();
    }

    @InvokeHookFor( method = "java/io/File.isDirectory()Z" )
    public static boolean isDirectory( final File file )
    {
        // Refusal reports "not a directory".
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.isDirectory();
    }

    @InvokeHookFor( method = "java/io/File.isFile()Z" )
    public static boolean isFile( final File file )
    {
        // Refusal reports "not a file".
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.isFile();
    }

    @InvokeHookFor( method = "java/io/File.isHidden()Z" )
    public static boolean isHidden( final File file )
    {
        // Refusal reports "not hidden".
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.isHidden();
    }

    @InvokeHookFor( method = "java/io/File.lastModified()J" )
    public static long lastModified( final File file )
    {
        // 0L on refusal is the same value File.lastModified returns for a missing file.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return 0L;
        }
        return file.lastModified();
    }

    @InvokeHookFor( method = "java/io/File.length()J" )
    public static long length( final File file )
    {
        // 0L on refusal matches File.length for a missing file.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return 0L;
        }
        return file.length();
    }

    @InvokeHookFor( method = "java/io/File.createNewFile()Z" )
    public static boolean createNewFile( final File file ) throws IOException
    {
        // Unlike the boolean queries, a refusal here throws instead of returning false.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            throw new IOException( "Permission denied" );
        }
        return file.createNewFile();
    }

    @InvokeHookFor( method = "java/io/File.delete()Z" )
    public static boolean delete( final File file )
    {
        // Deletion is a write: a refusal returns false and nothing is deleted.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return false;
        }
        return file.delete();
    }

    @InvokeHookFor( method = "java/io/File.deleteOnExit()V" )
    public static void deleteOnExit( final File file )
    {
        // A refused file is silently not registered for deletion; the caller gets no signal.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return;
        }
        file.deleteOnExit();
    }

    @InvokeHookFor( method = "java/io/File.list()[Ljava/lang/String;" )
    public static String[ ] list( final File file )
    {
        // null on refusal is also what File.list returns for a non-directory or an I/O error.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return null;
        }
        return file.list();
    }

    @InvokeHookFor( method = "java/io/File.list(Ljava/io/FilenameFilter;)[Ljava/lang/String;" )
    public static String[ ] list( final File file, final FilenameFilter filter )
    {
        // Only the directory itself is checked; the filter runs only after both checks pass.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return null;
        }
        return file.list( filter );
    }

    @InvokeHookFor( method = "java/io/File.listFiles()[Ljava/io/File;" )
    public static File[ ] listFiles( final File file )
    {
        // Same null-on-refusal rule as list.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return null;
        }
        return file.listFiles();
    }

    @InvokeHookFor( method = "java/io/File.listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;" )
    public static File[ ] listFiles( final File file, final FilenameFilter filter )
    {
        // Same checks; the FilenameFilter variant.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return null;
        }
        return file.listFiles( filter );
    }

    @InvokeHookFor( method = "java/io/File.listFiles(Ljava/io/FileFilter;)[Ljava/io/File;" )
    public static File[ ] listFiles( final File file, final FileFilter filter )
    {
        // Same checks; the FileFilter variant.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.readEvent( file ) )
        {
            return null;
        }
        return file.listFiles( filter );
    }

    @InvokeHookFor( method = "java/io/File.mkdir()Z" )
    public static boolean mkdir( final File dir )
    {
        // Only the new directory is checked, not its parent.
        if( !FileTrampoline.impl.pathTraversalEvent( dir ) || !FileTrampoline.impl.writeEvent( dir ) )
        {
            return false;
        }
        return dir.mkdir();
    }

    @InvokeHookFor( method = "java/io/File.mkdirs()Z" )
    public static boolean mkdirs( final File dir )
    {
        // Only the final directory is checked; any missing parents that mkdirs creates are not
        // asked about separately.
        if( !FileTrampoline.impl.pathTraversalEvent( dir ) || !FileTrampoline.impl.writeEvent( dir ) )
        {
            return false;
        }
        return dir.mkdirs();
    }

    @InvokeHookFor( method = "java/io/File.renameTo(Ljava/io/File;)Z" )
    public static boolean renameTo( final File file, final File dest )
    {
        // Both source and destination must pass the path check before any read or write event is
        // asked.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.pathTraversalEvent( dest ) )
        {
            return false;
        }
        // The source must be both readable and writable, since renaming removes it from its old
        // name.
        if( !FileTrampoline.impl.readEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return false;
        }
        // The destination only needs write permission.
        if( !FileTrampoline.impl.writeEvent( dest ) )
        {
            return false;
        }
        return file.renameTo( dest );
    }

    @InvokeHookFor( method = "java/io/File.setLastModified(J)Z" )
    public static boolean setLastModified( final File file, final long time )
    {
        // Changing the timestamp needs the path check and writeEvent, then readEvent as well.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return false;
        }
        if( !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.setLastModified( time );
    }

    @InvokeHookFor( method = "java/io/File.setReadOnly()Z" )
    public static boolean setReadOnly( final File file )
    {
        // Same three checks as setLastModified.
        if( !FileTrampoline.impl.pathTraversalEvent( file ) || !FileTrampoline.impl.writeEvent( file ) )
        {
            return false;
        }
        if( !FileTrampoline.impl.readEvent( file ) )
        {
            return false;
        }
        return file.setReadOnly();
    }

    //
    //  Java 6+ methods
    //

    @InvokeHookFor( method = "java/io/File.setWritable(ZZ)Z", jre = "ANY_6_PLUS" )
    public static boolean setWritable( final File file, final boolean writable, final boolean ownerOnly )
    {
        // Passed wholly to the subclass, with no pre-check in this class.
        return FileTrampoline.impl.setWritableImpl( file, writable, ownerOnly );
    }

    @InvokeHookFor( method = "java/io/File.setWritable(Z)Z", jre = "ANY_6_PLUS" )
    public static boolean setWritable( final File file, final boolean writable )
    {
        // Single-argument variant, also passed wholly to the subclass.
        return FileTrampoline.impl.setWritableImpl( file, writable );
    }

    @InvokeHookFor( method = "java/io/File.setReadable(ZZ)Z", jre = "ANY_6_PLUS" )
    public static boolean setReadable( final File file, final boolean readable, final boolean ownerOnly )
    {
        // Passed wholly to the subclass.
        return FileTrampoline.impl.setReadableImpl( file, readable, ownerOnly );
    }

    @InvokeHookFor( method = "java/io/File.setReadable(Z)Z", jre = "ANY_6_PLUS" )
    public static boolean setReadable( final File file, final boolean readable )
    {
        // Single-argument variant, passed wholly to the subclass.
        return FileTrampoline.impl.setReadableImpl( file, readable );
    }

    @InvokeHookFor( method = "java/io/File.setExecutable(ZZ)Z", jre = "ANY_6_PLUS" )
    public static boolean setExecutable( final File file, final boolean executable, final boolean ownerOnly )
    {
        // Passed wholly to the subclass.
        return FileTrampoline.impl.setExecutableImpl( file, executable, ownerOnly );
    }

    @InvokeHookFor( method = "java/io/File.setExecutable(Z)Z", jre = "ANY_6_PLUS" )
    public static boolean setExecutable( final File file, final boolean executable )
    {
        // Single-argument variant, passed wholly to the subclass.
        return FileTrampoline.impl.setExecutableImpl( file, executable );
    }

    @InvokeHookFor( method = "java/io/File.canExecute()Z", jre = "ANY_6_PLUS" )
    public static boolean canExecute( final File file )
    {
        // The subclass decides and answers the query.
        return FileTrampoline.impl.canExecuteImpl( file );
    }

    @InvokeHookFor( method = "java/io/File.listRoots()[Ljava/io/File;" )
    public static File[ ] listRoots()
    {
        // Roots are filtered by readEvent alone; pathTraversalEvent is not consulted.
        File[ ] roots = File.listRoots();
        if( roots != null )
        {
            int index = 0;
            // Allowed roots are compacted to the front in place: with [A, B, C] and B refused,
            // index ends at 2 and the array reads [A, C, C].
            for( int i = 0; i < roots.length; i++ )
            {
                final File root = roots[ i ];
                if( FileTrampoline.impl.readEvent( root ) )
                {
                    roots[ index++ ] = root;
                }
            }
            // Trims to the kept count, so [A, C, C] becomes [A, C]; when every root is allowed the
            // original array is returned as is.
            if( index < roots.length )
            {
                final File[ ] newRoots = new File[ index ];
                System.arraycopy( (Object) roots, 0, (Object) newRoots, 0, index );
                roots = newRoots;
            }
        }
        return roots;
    }

    @InvokeHookFor( method = "java/io/File.getTotalSpace()J", jre = "ANY_6_PLUS" )
    public static long getTotalSpace( final File file )
    {
        // Passed wholly to the subclass.
        return FileTrampoline.impl.getTotalSpaceImpl( file );
    }

    @InvokeHookFor( method = "java/io/File.getFreeSpace()J", jre = "ANY_6_PLUS" )
    public static long getFreeSpace( final File file )
    {
        // Passed wholly to the subclass.
        return FileTrampoline.impl.getFreeSpaceImpl( file );
    }

    @InvokeHookFor( method = "java/io/File.getUsableSpace()J", jre = "ANY_6_PLUS" )
    public static long getUsableSpace( final File file )
    {
        // Passed wholly to the subclass.
        return FileTrampoline.impl.getUsableSpaceImpl( file );
    }

    //
    // Creation of temporary files
    //

    @InvokeHookFor( method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;" )
    public static File createTempFile( final String prefix, final String suffix, final File directory )
            throws IOException
    {
        // An explicit directory must pass writeEvent before anything is created. A null directory
        // means the default temp location, which is only known, and so only checked, after
        // creation.
        if( ( directory == null ) || FileTrampoline.impl.writeEvent( directory ) )
        {
            final File temp = File.createTempFile( prefix, suffix, directory );
            if( temp == null )
            {
                return null;
            }
            // With an explicit directory, only the new file is checked; with a null one, its
            // parent directory is checked first, then the file.
            if( ( ( directory != null ) || FileTrampoline.impl.writeEvent( temp.getParentFile() ) )
                    && FileTrampoline.impl.writeEvent( temp ) )
            {
                return temp;
            }
            // A refused temp file is deleted so nothing is left behind, and control falls through
            // to the throw.
            temp.delete();
        }
        throw new IOException( "Permission denied" );
    }

    @InvokeHookFor( method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;" )
    public static File createTempFile( final String prefix, final String suffix ) throws IOException
    {
        // The file is created first because its location is only known afterwards; the parent
        // directory and the file itself are then both checked.
        final File temp = File.createTempFile( prefix, suffix );
        if( temp == null )
        {
            return null;
        }
        if( FileTrampoline.impl.writeEvent( temp.getParentFile() ) && FileTrampoline.impl.writeEvent( temp ) )
        {
            return temp;
        }
        // Deletes the refused file before throwing, so a failed call leaves no file behind.
        temp.delete();
        throw new IOException( "Permission denied" );
    }
}
