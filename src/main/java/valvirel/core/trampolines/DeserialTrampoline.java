/*
 * Static entry points that instrumented JDK methods call, each forwarding to one shared subclass
 * instance held in impl. For ObjectInputStream reads there are two forms of each method. One takes
 * only the stream, and the other also takes the Throwable and the value the original call
 * produced, and either hands both to the subclass or passes that outcome through unchanged. The
 * two resolveClass forms bracket class resolution with pauseDetection and resumeDetection. The
 * remaining hooks report collection hashCode calls and Thread, Runtime, System, process,
 * class-loader, URL and Authenticator operations, and the invoke hooks then perform the original
 * call themselves. A subclass must be constructed before any of these run, because each delegating
 * method dereferences impl.
 */
package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * Subclasses supply the detection logic, and the static methods are the fixed surface the hooks
 * call. The hook annotations name each target as an internal class name plus a JVM method
 * descriptor, such as "java/lang/Thread.sleep(J)V".
 */
public abstract class DeserialTrampoline extends BootstrapTrampoline {

	/**
	 * Bytecode-style internal name of this class, for example
	 * "valvirel/core/trampolines/DeserialTrampoline", built by replacing every '.' with '/'.
	 */
	public static final String SLASH_NAME = DeserialTrampoline.class.getName().replace('.', '/');

	/**
	 * Cached reflective handle for Thread.stop(Throwable). It is filled on the first lookup in
	 * stop(Thread, Throwable) and reused afterwards.
	 */
	private static Method stopThrowableMethod;

	/**
	 * The single instance every static hook delegates to; it is null until some subclass has been
	 * constructed.
	 */
	private static DeserialTrampoline impl;

	/**
	 * Only the first subclass instance is registered. Later instances leave impl unchanged, so
	 * they never receive hook calls.
	 */
	protected DeserialTrampoline() {
		if (impl == null)
			impl = this;
	}

	/**
	 * Called with the key "java.lang.ClassLoader.<init>" by resolveClass on entry; resumeDetection
	 * is called with the same key on exit.
	 */
	protected abstract void pauseDetection(String method);

	protected abstract void resumeDetection(String method);

	/**
	 * Entry-side handlers, called before the stream operation runs, with only the stream as input.
	 */
	protected abstract Object readObjectImpl(final ObjectInputStream stream);
	protected abstract Object readUnsharedImpl(final ObjectInputStream stream);
	protected abstract InputStream java_io_ObjectInputStreamImpl(final InputStream stream);

	/**
	 * Exit-side handlers receive the Throwable the original call raised (or null) and the value it
	 * returned, and they decide what the caller finally gets or throws.
	 */
	protected abstract Object readObjectImpl(final Throwable t,final Object returnVal,final ObjectInputStream stream) throws Throwable;
	protected abstract Object readUnsharedImpl(final Throwable t,final Object returnVal,final ObjectInputStream stream) throws Throwable;
	protected abstract String readLongUTFImpl(final Throwable t,final String returnVal,final ObjectInputStream stream) throws Throwable;
	protected abstract String readLineImpl(final Throwable t,final String returnVal,final ObjectInputStream stream) throws Throwable;
	protected abstract String readStringImpl(final Throwable t,final String returnVal,final ObjectInputStream stream,final boolean unshared) throws Throwable;
	protected abstract String readTypeStringImpl(final Throwable t,final String returnVal,final ObjectInputStream stream) throws Throwable;
	protected abstract String readUTFImpl(final Throwable t,final String returnVal,final ObjectInputStream stream) throws Throwable;

	/**
	 * Receives a method label such as "java.util.Hashtable.hashCode()" from each hashCode enter
	 * hook.
	 */
	protected abstract void hashCodeInvoked(String method);

	/**
	 * Receives a label naming the guarded operation; the operation itself runs only after this
	 * returns normally.
	 */
	protected abstract void checkAccess(String method);

	/**
	 * Gets the sleep arguments before the real Thread.sleep call; the one-argument form passes 0
	 * for the second value.
	 */
	protected abstract void sleepImpl(final long timeout,final int limit);

	/**
	 * Entry form for readObject. A receiver that is not an ObjectInputStream yields null and the
	 * subclass is never consulted.
	 */
	public static Object readObject(Object ois){
		if (ois instanceof ObjectInputStream) return impl.readObjectImpl((ObjectInputStream)ois);
		return null;
	}
	public static Object readUnshared(Object ois){
		if (ois instanceof ObjectInputStream) return impl.readUnsharedImpl((ObjectInputStream)ois);
		return null;
	}
	// class loader creation is not reported while a class is being resolved; resumed on exit
	public static Object resolveClass(Object ois,ObjectStreamClass desc){
		if (ois instanceof ObjectInputStream) impl.pauseDetection("java.lang.ClassLoader.<init>");
		return null;
	}
	/**
	 * Unlike the other stream hooks there is no type check, so every call reaches the subclass,
	 * whose result is returned in place of the given stream.
	 */
	public static InputStream java_io_ObjectInputStream(InputStream stream){
		return impl.java_io_ObjectInputStreamImpl(stream);
	}
	/**
	 * Exit form. For a receiver that is not an ObjectInputStream, the original outcome is kept: a
	 * non-null t is rethrown, otherwise returnVal is returned. For example, t = null and returnVal
	 * = "x" gives "x".
	 */
	public static Object readObject(Throwable t,Object returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readObjectImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	public static Object readUnshared(Throwable t,Object returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readUnsharedImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	public static String readLongUTF(Throwable t,String returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readLongUTFImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	public static String readLine(Throwable t,String returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readLineImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	/**
	 * The unshared flag is passed through unchanged, so the subclass can tell shared string reads
	 * from unshared ones.
	 */
	public static String readString(Throwable t,String returnVal,Object ois,boolean unshared) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readStringImpl(t,returnVal,(ObjectInputStream) ois,unshared);
		if (t != null) throw t;
		return returnVal;
	}
	public static String readTypeString(Throwable t,String returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readTypeStringImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	public static String readUTF(Throwable t,String returnVal,Object ois) throws Throwable{
		if (ois instanceof ObjectInputStream) return impl.readUTFImpl(t,returnVal,(ObjectInputStream) ois);
		if (t != null) throw t;
		return returnVal;
	}
	/**
	 * The exit form of resolveClass resumes detection before rethrowing t. A resolution that
	 * failed therefore still ends the pause opened in resolveClass(Object, ObjectStreamClass).
	 */
	public static Class<?> resolveClass(Throwable t,Class<?> returnVal,Object ois,ObjectStreamClass desc) throws Throwable{
		if (ois instanceof ObjectInputStream) impl.resumeDetection("java.lang.ClassLoader.<init>");
		if (t != null) throw t;
		return returnVal;
	}

	/**
	 * The hashed object arrives as the second argument. These hooks only report the call and
	 * return null, and they never look at the table's contents.
	 */
	@EnterHookFor(method = "java/util/Hashtable.hashCode()I")
	public static Object hashCode(final Object in, final Hashtable table) {
		impl.hashCodeInvoked("java.util.Hashtable.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/AbstractMap.hashCode()I")
	public static Object hashCode(final Object in, final AbstractMap collection) {
		impl.hashCodeInvoked("java.util.AbstractMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/AbstractSet.hashCode()I")
	public static Object hashCode(final Object in, final AbstractSet collection) {
		impl.hashCodeInvoked("java.util.AbstractSet.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/EnumMap.hashCode()I")
	public static Object hashCode(final Object in, final EnumMap collection) {
		impl.hashCodeInvoked("java.util.EnumMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/IdentityHashMap.hashCode()I")
	public static Object hashCode(final Object in, final IdentityHashMap collection) {
		impl.hashCodeInvoked("java.util.IdentityHashMap.hashCode()");
		return null;
	}

	/**
	 * The subclass sees the sleep first; if sleepImpl throws, the real Thread.sleep never runs.
	 */
	@InvokeHookFor(method = "java/lang/Thread.sleep(JI)V")
	public static void sleep(final long timeout, final int limit) throws Exception {
		impl.sleepImpl(timeout,limit);
		Thread.sleep(timeout, limit);
	}

	@InvokeHookFor(method = "java/lang/Thread.sleep(J)V")
	public static void sleep(final long timeout) throws Exception {
		impl.sleepImpl(timeout,0);
		Thread.sleep(timeout);
	}

	/**
	 * All three join overloads report the same label "java.lang.Thread.join()", so checkAccess
	 * cannot tell them apart.
	 */
	@InvokeHookFor(method = "java/lang/Thread.join()V")
	public static void join(final Thread thread) throws Exception {
		impl.checkAccess("java.lang.Thread.join()");
		thread.join();
	}

	@InvokeHookFor(method = "java/lang/Thread.join(J)V")
	public static void join(final Thread thread, final long millis) throws Exception {
		impl.checkAccess("java.lang.Thread.join()");
		thread.join(millis);
	}

	@InvokeHookFor(method = "java/lang/Thread.join(JI)V")
	public static void join(final Thread thread, final long millis, final int nanos) throws Exception {
		impl.checkAccess("java.lang.Thread.join()");
		thread.join(millis, nanos);
	}

	@InvokeHookFor(method = "java/lang/Thread.resume()V")
	public static void resume(final Thread thread) throws Exception {
		impl.checkAccess("java.lang.Thread.resume()");
		thread.resume();
	}

	/**
	 * Both stop overloads report "java.lang.Thread.stop()".
	 */
	@InvokeHookFor(method = "java/lang/Thread.stop()V")
	public static void stop(final Thread thread) {
		impl.checkAccess("java.lang.Thread.stop()");
		thread.stop();
	}

	@InvokeHookFor(method = "java/lang/Thread.stop(Ljava/lang/Throwable;)V")
	public static void stop(final Thread thread, final Throwable obj) {
		impl.checkAccess("java.lang.Thread.stop()");
		try {
			if (DeserialTrampoline.stopThrowableMethod == null) {
				// The lookup is not synchronized, so concurrent first calls may each resolve the
				// method before one handle is kept.
				DeserialTrampoline.stopThrowableMethod = Thread.class.getDeclaredMethod("stop", Throwable.class);
			}
			DeserialTrampoline.stopThrowableMethod.invoke(thread, new Object[] { obj });
		} catch (final Throwable th) {}
	}

	@InvokeHookFor(method = "java/lang/Thread.suspend()V")
	public static void suspend(final Thread thread) {
		impl.checkAccess("java.lang.Thread.suspend()");
		thread.suspend();
	}

	@InvokeHookFor(method = "java/lang/Runtime.exit(I)V")
	public static void exit(final Runtime runtime, final int status) {
		impl.checkAccess("java.lang.Runtime.exit()");
		runtime.exit(status);
	}

	@InvokeHookFor(method = "java/lang/Runtime.removeShutdownHook(Ljava/lang/Thread;)Z")
	public static boolean removeShutdownHook(final Runtime runtime, final Thread hook) {
		impl.checkAccess("java.lang.Runtime.removeShutdownHook()");
		return runtime.removeShutdownHook(hook);
	}

	@InvokeHookFor(method = "java/lang/Runtime.halt(I)V")
	public static void halt(final Runtime runtime, final int status) {
		impl.checkAccess("java.lang.Runtime.halt()");
		runtime.halt(status);
	}

	/**
	 * System.exit reports the same label as Runtime.exit, so both routes to exiting look identical
	 * to checkAccess.
	 */
	@InvokeHookFor(method = "java/lang/System.exit(I)V")
	public static void exit(final int status) {
		impl.checkAccess("java.lang.Runtime.exit()");
		System.exit(status);
	}

	@InvokeHookFor(method = "java/lang/System.getenv(Ljava/lang/String;)Ljava/lang/String;")
	public static String getenv(final String name) {
		impl.checkAccess("java.lang.System.getenv()");
		return System.getenv(name);
	}

	/**
	 * Both getenv overloads, single variable and whole map, report "java.lang.System.getenv()".
	 */
	@InvokeHookFor(method = "java/lang/System.getenv()Ljava/util/Map;")
	public static Map getenv() {
		impl.checkAccess("java.lang.System.getenv()");
		return System.getenv();
	}

	@InvokeHookFor(method = "java/lang/System.clearProperty(Ljava/lang/String;)Ljava/lang/String;")
	public static String clearProperty(final String key) {
		impl.checkAccess("java.lang.System.clearProperty()");
		return System.clearProperty(key);
	}

	@InvokeHookFor(method = "java/lang/System.setErr(Ljava/io/PrintStream;)V")
	public static void setErr(final PrintStream err) {
		impl.checkAccess("java.lang.System.setErr()");
		System.setErr(err);
	}

	@InvokeHookFor(method = "java/lang/System.setOut(Ljava/io/PrintStream;)V")
	public static void setOut(final PrintStream out) {
		impl.checkAccess("java.lang.System.setOut()");
		System.setOut(out);
	}

	@InvokeHookFor(method = "java/lang/System.setIn(Ljava/io/InputStream;)V")
	public static void setIn(final InputStream in) {
		impl.checkAccess("java.lang.System.setIn()");
		System.setIn(in);
	}

	@InvokeHookFor(method = "java/lang/System.setProperties(Ljava/util/Properties;)V")
	public static void setProperties(final Properties props) {
		impl.checkAccess("java.lang.System.setProperties()");
		System.setProperties(props);
	}

	@InvokeHookFor(method = "java/lang/System.setProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String setProperty(final String key, final String value) {
		impl.checkAccess("java.lang.System.setProperty()");
		return System.setProperty(key, value);
	}

	@InvokeHookFor(method = "java/lang/System.setSecurityManager(Ljava/lang/SecurityManager;)V")
	public static void setSecurityManager(final SecurityManager sm) {
		impl.checkAccess("java.lang.System.setSecurityManager()");
		System.setSecurityManager(sm);
	}

	/**
	 * Enter hook on SecurityManager construction; the new instance is the second argument, and
	 * checkAccess runs before the constructor body.
	 */
	@EnterHookFor(method = "java/lang/SecurityManager.<init>()V")
	public static Object init(final Object in, final SecurityManager sm) {
		impl.checkAccess("java.lang.SecurityManager.<init>()");
		return null;
	}

	/**
	 * The array-constructor and List-constructor forms of ProcessBuilder both report
	 * "java.lang.ProcessBuilder.<init>()".
	 */
	@EnterHookFor(method = "java/lang/ProcessBuilder.<init>([Ljava/lang/String;)V")
	public static Object init(final Object in, final ProcessBuilder pb, final String... args) {
		impl.checkAccess("java.lang.ProcessBuilder.<init>()");
		return null;
	}

	@EnterHookFor(method = "java/lang/ProcessBuilder.<init>(Ljava/util/List;)V")
	public static Object init(final Object in, final ProcessBuilder pb, final List commands) {
		impl.checkAccess("java.lang.ProcessBuilder.<init>()");
		return null;
	}

	/**
	 * Receivers of sun.misc.URLClassPath are typed as Object here, so this class needs no
	 * compile-time reference to that class.
	 */
	@EnterHookFor(method = "sun/misc/URLClassPath.addURL(Ljava/net/URL;)V")
	public static Object addURL(final Object in, final Object ucp, final URL url) {
		impl.checkAccess("sun.misc.URLClassPath.addURL()");
		return null;
	}

	@EnterHookFor(method = "sun/misc/URLClassPath.closeLoaders()Ljava/util/List;")
	public static Object closeLoaders(final Object in, final Object ucp) {
		impl.checkAccess("sun.misc.URLClassPath.closeLoaders()");
		return null;
	}

	/**
	 * Here, and in the URL and Authenticator hooks below, a Class sits where the instance hooks
	 * take their receiver, and the target's own arguments follow it.
	 */
	@EnterHookFor(method = "sun/misc/ClassLoaderUtil.releaseLoader(Ljava/net/URLClassLoader;Ljava/util/List;)Ljava/util/List;")
	public static Object releaseLoader(final Object in, final Class clazz, final URLClassLoader loader, final List resourceStreams) {
		impl.checkAccess("sun.misc.ClassLoaderUtil.releaseLoader()");
		return null;
	}

	@EnterHookFor(method = "java/net/URL.setURLStreamHandlerFactory(Ljava/net/URLStreamHandlerFactory;)V")
	public static Object setURLStreamHandlerFactory(final Object in, final Class clazz, final URLStreamHandlerFactory f) {
		impl.checkAccess("java.net.URL.setURLStreamHandlerFactory()");
		return null;
	}

	@EnterHookFor(method = "java/net/URLClassLoader.addURL(Ljava/net/URL;)V")
	public static Object addURL(final Object in, final URLClassLoader loader, final URL url) {
		impl.checkAccess("java.net.URLClassLoader.addURL()");
		return null;
	}

	@EnterHookFor(method = "java/net/URLClassLoader.close()V")
	public static Object close(final Object in, final URLClassLoader loader) {
		impl.checkAccess("java.net.URLClassLoader.close()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.setDefault(Ljava/net/Authenticator;)V")
	public static Object setDefault(final Object in, final Class clazz, final Authenticator a) {
		impl.checkAccess("java.net.Authenticator.setDefault()");
		return null;
	}

	/**
	 * The three requestPasswordAuthentication overloads differ only in parameters and all report
	 * one label, so the subclass sees them as a single operation.
	 */
	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(final Object in, final Class clazz, final InetAddress addr, final int port, final String protocol, final String prompt, final String scheme) {
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(final Object in, final Class clazz, final String host, final InetAddress addr, final int port, final String protocol, final String prompt, final String scheme) {
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/net/Authenticator$RequestorType;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(final Object in, final Class clazz, final String host, final InetAddress addr, final int port, final String protocol, final String prompt, final String scheme, final URL url, final Authenticator.RequestorType reqType) {
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}
}
