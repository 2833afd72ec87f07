/*
 * Builds one handle per ServletOutputStream method from a single servlet API version and exposes
 * each through a plain getter. The servlet classes are reached only through descriptor strings,
 * with no compile-time reference to them. The print and println overloads cannot share a field, so
 * each gets its own, keyed by the JVM descriptor of its single argument. All handles are created
 * in the constructor, and nothing in this class assigns them again. Callers do the invoking
 * themselves.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletOutputStreamAccessor {
	private MegamorphicMethod<Boolean> isReady;
	private MegamorphicMethod<Void> setWriteListener;
	private MegamorphicMethod<Void> printBoolean;
	private MegamorphicMethod<Void> printChar;
	private MegamorphicMethod<Void> printDouble;
	private MegamorphicMethod<Void> printFloat;
	private MegamorphicMethod<Void> printInt;
	private MegamorphicMethod<Void> printLong;
	private MegamorphicMethod<Void> printString;
	private MegamorphicMethod<Void> println;
	private MegamorphicMethod<Void> printlnBoolean;
	private MegamorphicMethod<Void> printlnChar;
	private MegamorphicMethod<Void> printlnDouble;
	private MegamorphicMethod<Void> printlnFloat;
	private MegamorphicMethod<Void> printlnInt;
	private MegamorphicMethod<Void> printlnLong;
	private MegamorphicMethod<Void> printlnString;

	ServletOutputStreamAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		
		isReady = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.isReady()Z");
		// setWriteListener embeds the prefix in both the owner class and the WriteListener
		// parameter type, so the two must come from the same namespace.
		setWriteListener = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.setWriteListener(L"+ns+"/servlet/WriteListener;)V");
		printBoolean = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(Z)V");
		printChar = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(C)V");
		printDouble = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(D)V");
		printFloat = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(F)V");
		printInt = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(I)V");
		printLong = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(J)V");
		printString = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.print(Ljava/lang/String;)V");
		println = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println()V");
		printlnBoolean = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(Z)V");
		printlnChar = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(C)V");
		printlnDouble = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(D)V");
		printlnFloat = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(F)V");
		printlnInt = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(I)V");
		printlnLong = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(J)V");
		printlnString = new MegamorphicMethod<>(ns + "/servlet/ServletOutputStream.println(Ljava/lang/String;)V");
	}

	public MegamorphicMethod<Boolean> getIsReady() {
		return isReady;
	}

	public MegamorphicMethod<Void> getSetWriteListener() {
		return setWriteListener;
	}

	public MegamorphicMethod<Void> getPrintBoolean() {
		return printBoolean;
	}

	public MegamorphicMethod<Void> getPrintChar() {
		return printChar;
	}

	public MegamorphicMethod<Void> getPrintDouble() {
		return printDouble;
	}

	public MegamorphicMethod<Void> getPrintFloat() {
		return printFloat;
	}

	public MegamorphicMethod<Void> getPrintInt() {
		return printInt;
	}

	public MegamorphicMethod<Void> getPrintLong() {
		return printLong;
	}

	public MegamorphicMethod<Void> getPrintString() {
		return printString;
	}

	/**
	 * This is the no-argument println handle, distinct from printlnString, which targets the
	 * String overload.
	 */
	public MegamorphicMethod<Void> getPrintln() {
		return println;
	}

	public MegamorphicMethod<Void> getPrintlnBoolean() {
		return printlnBoolean;
	}

	public MegamorphicMethod<Void> getPrintlnChar() {
		return printlnChar;
	}

	public MegamorphicMethod<Void> getPrintlnDouble() {
		return printlnDouble;
	}

	public MegamorphicMethod<Void> getPrintlnFloat() {
		return printlnFloat;
	}

	public MegamorphicMethod<Void> getPrintlnInt() {
		return printlnInt;
	}

	public MegamorphicMethod<Void> getPrintlnLong() {
		return printlnLong;
	}

	public MegamorphicMethod<Void> getPrintlnString() {
		return printlnString;
	}

	

}
