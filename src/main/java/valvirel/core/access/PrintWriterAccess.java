/*
 * Forwards printing, writing and error-flag calls to a PrintWriter passed as plain Object. Most
 * methods cast and call the public method directly; the autoFlush flag and the two protected error
 * setters go through reflective handles built once per instance. The single installed
 * implementation is reached through get, which yields null before install.
 */
package valvirel.core.access;

import java.io.PrintWriter;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Provide access to {@code java.io.PrintWriter} methods, including the protected error methods and
 * the private autoFlush setting.
 */
public class PrintWriterAccess extends Access
{
	private static PrintWriterAccess access;

	/**
	 * Fails on a null implementation or a second install, so the first instance stays in place.
	 */
	public static void install(PrintWriterAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static PrintWriterAccess get()
	{
		return access;
	}

	/**
	 * Reached through a reflective field handle since PrintWriter offers no public getter for it.
	 */
	private final FieldAccess<Boolean> autoFlush = new FieldAccess<>(BuiltInSelfTest.SERVLET, null, "java/io/PrintWriter.autoFlush");
	/**
	 * Both methods are protected, so they are reached by reflection; subclass overrides still apply.
	 */
	private final MethodAccess<Void> setError = new MethodAccess<>(BuiltInSelfTest.SERVLET, null, "java/io/PrintWriter.setError()V");
	private final MethodAccess<Void> clearError = new MethodAccess<>(BuiltInSelfTest.SERVLET, null, "java/io/PrintWriter.clearError()V");

	public boolean autoFlush(Object pw)
	{
		return autoFlush.getBoolean(pw);
	}

	/**
	 * checkError flushes the writer first unless it is closed, then returns the error flag;
	 * clearError resets that flag and setError raises it.
	 */
	public boolean checkError(Object pw)
	{
		return ((PrintWriter) pw).checkError();
	}

	public void clearError(Object pw)
	{
		clearError.invoke(pw);
	}

	public void setError(Object pw)
	{
		setError.invoke(pw);
	}

	public void close(Object pw)
	{
		((PrintWriter) pw).close();
	}

	public void flush(Object pw)
	{
		((PrintWriter) pw).flush();
	}

	/**
	 * Writes one character, taken from the low 16 bits of c.
	 */
	public void write(Object pw, int c)
	{
		((PrintWriter) pw).write(c);
	}

	public void write(Object pw, char[] buf)
	{
		((PrintWriter) pw).write(buf);
	}

	/**
	 * Writes len characters starting at buf[off]; off=2, len=3 on a buf holding "abcdef" writes
	 * "cde".
	 */
	public void write(Object pw, char[] buf, int off, int len)
	{
		((PrintWriter) pw).write(buf, off, len);
	}

	public void write(Object pw, String s)
	{
		((PrintWriter) pw).write(s);
	}

	public void write(Object pw, String s, int off, int len)
	{
		((PrintWriter) pw).write(s, off, len);
	}

	public void append(Object pw, CharSequence csq)
	{
		((PrintWriter) pw).append(csq);
	}

	/**
	 * Appends csq from start up to but excluding end; a null csq is treated as the text "null".
	 */
	public void append(Object pw, CharSequence csq, int start, int end)
	{
		((PrintWriter) pw).append(csq, start, end);
	}

	public void append(Object pw, char c)
	{
		((PrintWriter) pw).append(c);
	}

	public void println(Object pw)
	{
		((PrintWriter) pw).println();
	}

	public void print(Object pw, boolean x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, boolean x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, char x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, char x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, int x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, int x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, long x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, long x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, float x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, float x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, double x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, double x)
	{
		((PrintWriter) pw).println(x);
	}

	/**
	 * A null array here throws NullPointerException, unlike print(String), which prints "null".
	 */
	public void print(Object pw, char[] x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, char[] x)
	{
		((PrintWriter) pw).println(x);
	}

	public void print(Object pw, String x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, String x)
	{
		((PrintWriter) pw).println(x);
	}

	/**
	 * Prints String.valueOf(x), so a null object prints as "null".
	 */
	public void print(Object pw, Object x)
	{
		((PrintWriter) pw).print(x);
	}

	public void println(Object pw, Object x)
	{
		((PrintWriter) pw).println(x);
	}
}
