/*
 * Declares the contract for keeping a TaintData[] array, one entry per character, in line with
 * string and buffer edits. Most edits have two methods. A requires predicate says from the arrays
 * and lengths whether any work is needed, and a working method returns the array to use
 * afterwards. The implementation shown may return that array changed in place, newly allocated, or
 * as null to drop the taint. Callers consult the predicate first, because working methods may
 * assume what it checked, such as a non-null array.
 */
package valvirel.core.tainting.data;

import valvirel.core.tainting.TaintData;

public abstract class TaintDataOperations {
	
	public abstract boolean requiresClearCharAt(TaintData[] data, int charOffset);
	public abstract TaintData[] clearCharAt(TaintData[] data, int charOffset);
	
	public abstract boolean requiresSetLength(TaintData[] data, int oldLength, int newLength);
	public abstract TaintData[] setLength(TaintData[] data, int oldLength, int newLength, int capacityHint);
	
	public abstract boolean requiresDelete(TaintData[] data, int oldLength, int newLength);
	public abstract TaintData[] delete(TaintData[] data, int oldLength, int newLength, int deleteFrom);
	
	public abstract boolean requiresInsert(TaintData[] data, int oldLength, int newLength, TaintData[] from);
	public abstract TaintData[] insert(TaintData[] data, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart, int capacityHint);
	
	public abstract boolean requiresGrowAt(TaintData[] data, int oldLength, int newLength);
	public abstract TaintData[] growAt(TaintData[] data, int oldLength, int newLength, int growOffset, int capacityHint);
	
	public abstract boolean requiresAppend(TaintData[] into, int oldLength, int newLength, TaintData[] from);
	public abstract TaintData[] append(TaintData[] data, int oldLength, int newLength, TaintData[] from, int fromStart, int capacityHint);
	
	public abstract boolean requiresGrowAtEnd(TaintData[] data, int oldLength, int newLength);
	public abstract TaintData[] growAtEnd(TaintData[] data, int oldLength, int newLength, int capacityHint);
	
	public abstract boolean requiresTrim(TaintData[] data, int length, int oldCapacity, int newCapacity);
	public abstract TaintData[] trim(TaintData[] data, int length, int oldCapacity, int newCapacity);
	
	/**
	 * The length-bounded copy may apply a length cap, while the one-argument copy below takes the
	 * whole array.
	 */
	public abstract boolean requiresCopy(TaintData[] data, int length);
	public abstract TaintData[] copy(TaintData[] data, int length, int capacity);
	
	public abstract boolean requiresCopy(TaintData[] data);
	public abstract TaintData[] copy(TaintData[] data);
	
	public abstract boolean requiresFuzzyCopy(TaintData[] data, int targetLength);
	public abstract TaintData[] fuzzyCopy(TaintData[] data, int requiredLength);
	
	/**
	 * Slices from offset 0 delegate to the three-argument forms, so implementations only supply
	 * those.
	 */
	public boolean requiresSlice(final TaintData[] data, final int fromEnd) {
		return this.requiresSlice(data, 0, fromEnd);
	}
	public TaintData[] slice(final TaintData[] data, final int fromEnd) {
		return this.slice(data, 0, fromEnd);
	}
	public abstract boolean requiresSlice(TaintData[] data, int fromStart, int fromEnd);
	public abstract TaintData[] slice(TaintData[] data, int fromStart, int fromEnd);
	
	/**
	 * No old length is passed, so a replace that keeps the length can still be reported as needing
	 * work.
	 */
	public abstract boolean requiresReplace(TaintData[] data, int newLength, TaintData[] from);
	public abstract TaintData[] replace(TaintData[] data, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart, int capacityHint);
	
	public abstract boolean requiresReplaceCharSequence(TaintData[] sourceTaint, TaintData[] replacementTaint, int resultLength);
	public abstract TaintData[] replaceCharSequence(final String source, TaintData[] sourceTaint, final String stringPattern, final int replacementLength, TaintData[] replacementTaint, int resultLength);
	
	public abstract boolean requiresConcat(TaintData[] data1, TaintData[] data2, int resultLength);
	public abstract TaintData[] concat(TaintData[] data1, int data1Length, TaintData[] data2, int data2Length);
	
	public abstract boolean requiresCloneForReverse(TaintData[] data);
	public abstract TaintData[] cloneForReverse(TaintData[] data);
	
	/**
	 * This check stands alone, with no paired working method in this contract.
	 */
	public abstract boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int length);
	
	public abstract boolean shouldPropagateRegexReplacementTaint(int resultLength);
	/**
	 * The implementation shown sizes the new array from the second argument, as a capacity hint,
	 * not from resultLength.
	 */
	public abstract TaintData[] allocatePropagateRegexReplacementTaint(int resultLength, int length);
	
}
