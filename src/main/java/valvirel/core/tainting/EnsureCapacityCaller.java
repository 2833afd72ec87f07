/*
 * Declares one ensureCapacity overload for each parameter list of the append and insert methods of
 * StringBuilder and StringBuffer, with the taint carrier object added as the last argument.
 * Overloads with a leading int index mirror the insert forms, and the rest mirror the append
 * forms. The class is package-private and holds no state or behaviour; implementations decide what
 * each call does.
 */
package valvirel.core.tainting;

abstract class EnsureCapacityCaller {
	public abstract void ensureCapacity(final String value, final Object taintCarrier);
	public abstract void ensureCapacity(final CharSequence value, final Object taintCarrier);
	/**
	 * start and end follow the CharSequence range convention of append(CharSequence, int, int).
	 */
	public abstract void ensureCapacity(final CharSequence value, final int start, final int end, final Object taintCarrier);
	public abstract void ensureCapacity(final char[] value, final Object taintCarrier);
	/**
	 * offset and length follow the char-array range convention of append(char[], int, int).
	 */
	public abstract void ensureCapacity(final char[] value, final int offset, final int length, final Object taintCarrier);
	public abstract void ensureCapacity(final boolean value, final Object taintCarrier);
	public abstract void ensureCapacity(final char c, final Object taintCarrier);
	public abstract void ensureCapacity(final int value, final Object taintCarrier);
	public abstract void ensureCapacity(final long value, final Object taintCarrier);
	public abstract void ensureCapacity(final float value, final Object taintCarrier);
	public abstract void ensureCapacity(final double value, final Object taintCarrier);
	/**
	 * From here on, the leading index is the position argument of the matching insert method.
	 */
	public abstract void ensureCapacity(int index, final String value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, final CharSequence value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, final CharSequence value, final int start, final int end, final Object taintCarrier);
	public abstract void ensureCapacity(int index, final char[] value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, final char[] value, final int offset, final int length, final Object taintCarrier);
	public abstract void ensureCapacity(int index, boolean value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, char c, final Object taintCarrier);
	public abstract void ensureCapacity(int index, int value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, long value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, float value, final Object taintCarrier);
	public abstract void ensureCapacity(int index, double value, final Object taintCarrier);
}
