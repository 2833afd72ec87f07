/*
 * Lets callers drive a JSP writer passed as plain Object. Character output casts to Writer. Flush,
 * close, clear, the buffer queries and every print and println overload go through handles named
 * by JspWriter descriptors built from the version's namespace prefix. Each public method forwards
 * its arguments unchanged to one target, and the only state is the handles set in the constructor.
 */
package valvirel.core.accessors;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches JspWriter methods through descriptor-named handles, so writers are passed as plain
 * Object. The write and append methods are inherited from java.io.Writer and are called directly.
 */
public class JspWriterAccessor {
	/**
	 * Handles for the operations JspWriter declares itself. print and println come in pairs for
	 * each argument type, plus the no-argument println.
	 */
	private final MegamorphicMethod<Void> flush;
	private final MegamorphicMethod<Void> close;
	private final MegamorphicMethod<Void> clear;
	private final MegamorphicMethod<Void> clearBuffer;
	private final MegamorphicMethod<Void> newLine;
	private final MegamorphicMethod<Boolean> isAutoFlush;
	private final MegamorphicMethod<Integer> getBufferSize;
	private final MegamorphicMethod<Integer> getRemaining;
	private final MegamorphicMethod<Void> println;
	private final MegamorphicMethod<Void> printBoolean;
	private final MegamorphicMethod<Void> printlnBoolean;
	private final MegamorphicMethod<Void> printChar;
	private final MegamorphicMethod<Void> printlnChar;
	private final MegamorphicMethod<Void> printInt;
	private final MegamorphicMethod<Void> printlnInt;
	private final MegamorphicMethod<Void> printLong;
	private final MegamorphicMethod<Void> printlnLong;
	private final MegamorphicMethod<Void> printFloat;
	private final MegamorphicMethod<Void> printlnFloat;
	private final MegamorphicMethod<Void> printDouble;
	private final MegamorphicMethod<Void> printlnDouble;
	private final MegamorphicMethod<Void> printCharArray;
	private final MegamorphicMethod<Void> printlnCharArray;
	private final MegamorphicMethod<Void> printString;
	private final MegamorphicMethod<Void> printlnString;
	private final MegamorphicMethod<Void> printObject;
	private final MegamorphicMethod<Void> printlnObject;

	/**
	 * Each print and println overload is picked by its exact descriptor.
	 */
	JspWriterAccessor(ServletApiVersion version) {
		// With a prefix p, printLong resolves p/servlet/jsp/JspWriter.print(J)V. In descriptors J
		// stands for long, Z for boolean, C for char, F for float, D for double and [C for a char
		// array.
		final String owner = version.namespacePrefix + "/servlet/jsp/JspWriter.";
		flush = new MegamorphicMethod<>(owner + "flush()V");
		close = new MegamorphicMethod<>(owner + "close()V");
		clear = new MegamorphicMethod<>(owner + "clear()V");
		clearBuffer = new MegamorphicMethod<>(owner + "clearBuffer()V");
		newLine = new MegamorphicMethod<>(owner + "newLine()V");
		isAutoFlush = new MegamorphicMethod<>(owner + "isAutoFlush()Z");
		getBufferSize = new MegamorphicMethod<>(owner + "getBufferSize()I");
		getRemaining = new MegamorphicMethod<>(owner + "getRemaining()I");
		println = new MegamorphicMethod<>(owner + "println()V");
		printBoolean = new MegamorphicMethod<>(owner + "print(Z)V");
		printlnBoolean = new MegamorphicMethod<>(owner + "println(Z)V");
		printChar = new MegamorphicMethod<>(owner + "print(C)V");
		printlnChar = new MegamorphicMethod<>(owner + "println(C)V");
		printInt = new MegamorphicMethod<>(owner + "print(I)V");
		printlnInt = new MegamorphicMethod<>(owner + "println(I)V");
		printLong = new MegamorphicMethod<>(owner + "print(J)V");
		printlnLong = new MegamorphicMethod<>(owner + "println(J)V");
		printFloat = new MegamorphicMethod<>(owner + "print(F)V");
		printlnFloat = new MegamorphicMethod<>(owner + "println(F)V");
		printDouble = new MegamorphicMethod<>(owner + "print(D)V");
		printlnDouble = new MegamorphicMethod<>(owner + "println(D)V");
		printCharArray = new MegamorphicMethod<>(owner + "print([C)V");
		printlnCharArray = new MegamorphicMethod<>(owner + "println([C)V");
		printString = new MegamorphicMethod<>(owner + "print(Ljava/lang/String;)V");
		printlnString = new MegamorphicMethod<>(owner + "println(Ljava/lang/String;)V");
		printObject = new MegamorphicMethod<>(owner + "print(Ljava/lang/Object;)V");
		printlnObject = new MegamorphicMethod<>(owner + "println(Ljava/lang/Object;)V");
	}

	public void write(Object jw, int c) throws IOException {
		((Writer) jw).write(c);
	}

	public void write(Object jw, char[] buf) throws IOException {
		((Writer) jw).write(buf);
	}

	public void write(Object jw, char[] buf, int off, int len) throws IOException {
		((Writer) jw).write(buf, off, len);
	}

	public void write(Object jw, String s) throws IOException {
		((Writer) jw).write(s);
	}

	public void write(Object jw, String s, int off, int len) throws IOException {
		((Writer) jw).write(s, off, len);
	}

	public void append(Object jw, CharSequence csq) throws IOException {
		((Writer) jw).append(csq);
	}

	public void append(Object jw, CharSequence csq, int start, int end) throws IOException {
		((Writer) jw).append(csq, start, end);
	}

	public void append(Object jw, char c) throws IOException {
		((Writer) jw).append(c);
	}

	public void flush(Object jw) throws IOException {
		flush.invoke(jw);
	}

	public void close(Object jw) throws IOException {
		close.invoke(jw);
	}

	public void clear(Object jw) throws IOException {
		clear.invoke(jw);
	}

	public void clearBuffer(Object jw) throws IOException {
		clearBuffer.invoke(jw);
	}

	public void newLine(Object jw) throws IOException {
		newLine.invoke(jw);
	}

	public boolean isAutoFlush(Object jw) {
		// The int and boolean queries use invokeInt and invokeBoolean, so the result comes back as
		// a primitive ready to return.
		return isAutoFlush.invokeBoolean(jw);
	}

	public int getBufferSize(Object jw) {
		return getBufferSize.invokeInt(jw);
	}

	public int getRemaining(Object jw) {
		return getRemaining.invokeInt(jw);
	}

	public void println(Object jw) throws IOException {
		println.invoke(jw);
	}

	public void print(Object jw, boolean x) throws IOException {
		printBoolean.invoke(jw, x);
	}

	public void println(Object jw, boolean x) throws IOException {
		printlnBoolean.invoke(jw, x);
	}

	public void print(Object jw, Character x) throws IOException {
		printChar.invoke(jw, x);
	}

	public void println(Object jw, Character x) throws IOException {
		printlnChar.invoke(jw, x);
	}

	public void print(Object jw, int x) throws IOException {
		// Java's static overload resolution picks the overload from the argument's declared type,
		// and each overload maps one to one onto its descriptor. For example, a String declared as
		// Object goes to print(Ljava/lang/Object;)V.
		printInt.invoke(jw, x);
	}

	public void println(Object jw, int x) throws IOException {
		printlnInt.invoke(jw, x);
	}

	public void print(Object jw, long x) throws IOException {
		printLong.invoke(jw, x);
	}

	public void println(Object jw, long x) throws IOException {
		printlnLong.invoke(jw, x);
	}

	public void print(Object jw, float x) throws IOException {
		printFloat.invoke(jw, x);
	}

	public void println(Object jw, float x) throws IOException {
		printlnFloat.invoke(jw, x);
	}

	public void print(Object jw, double x) throws IOException {
		printDouble.invoke(jw, x);
	}

	public void println(Object jw, double x) throws IOException {
		printlnDouble.invoke(jw, x);
	}

	public void print(Object jw, char[] x) throws IOException {
		// A char[] argument goes to print([C)V rather than the Object overload, because the array
		// type is the more specific match.
		printCharArray.invoke(jw, x);
	}

	public void println(Object jw, char[] x) throws IOException {
		printlnCharArray.invoke(jw, x);
	}

	public void print(Object jw, String x) throws IOException {
		printString.invoke(jw, x);
	}

	public void println(Object jw, String x) throws IOException {
		printlnString.invoke(jw, x);
	}

	public void print(Object jw, Object x) throws IOException {
		// Reached for any argument whose declared type fits no narrower overload, such as a
		// StringBuilder.
		printObject.invoke(jw, x);
	}

	public void println(Object jw, Object x) throws IOException {
		printlnObject.invoke(jw, x);
	}
}
