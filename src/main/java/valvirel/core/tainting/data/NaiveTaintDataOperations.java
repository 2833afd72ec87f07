/*
 * Keeps a per-character TaintData[] array in step with edits to a string or character buffer,
 * where a null array stands for no taint at all. Each edit comes as a pair: a requires method
 * decides from nulls and lengths whether any work is needed, and the matching method returns the
 * array to use afterwards. That array is either the same one changed in place, a new copy, or null
 * when the new length passes maxTaintDataLength, which drops the taint. Several working methods
 * dereference the array without a null check, so they rely on their requires method having
 * returned true. Slots past the current length are kept null, so growing can expose them without
 * clearing.
 */
package valvirel.core.tainting.data;

import java.util.Arrays;

import valvirel.core.tainting.TaintData;

public class NaiveTaintDataOperations extends TaintDataOperations {
	
	/**
	 * Upper bound on tracked length: operations whose result would be longer return null, and
	 * arrays from makeNewTaintDataArray are capped at it.
	 */
	private final int maxTaintDataLength;
	
	public NaiveTaintDataOperations(final int maxTaintDataLength) {
		this.maxTaintDataLength = maxTaintDataLength;
	}
	
	/**
	 * Sizes a new array to the caller's capacity hint but never above the cap. Callers have
	 * already returned null for lengths over the cap, so as long as the hint is at least the new
	 * length the array fits. For example, hint 16, cap 10 and new length 8 give a 10-slot array.
	 */
	private TaintData[] makeNewTaintDataArray(final int capacityHint) {
		return new TaintData[Math.min(capacityHint, this.maxTaintDataLength)];
	}
	
	@Override
	public boolean requiresClearCharAt(final TaintData[] data, final int charOffset) {
		// An untainted value has nothing to clear.
		return data != null;
	}
	
	@Override
	public TaintData[] clearCharAt(final TaintData[] data, final int charOffset) {
		// The array keeps its length and only this one entry loses its taint.
		data[charOffset] = null;
		return data;
	}
	
	@Override
	public boolean requiresSetLength(final TaintData[] data, final int oldLength, final int newLength) {
		return (data != null) && (oldLength != newLength);
	}
	
	@Override
	public TaintData[] setLength(final TaintData[] data, final int oldLength, final int newLength, final int capacityHint) {
		// Null here discards all taint for a value longer than the cap.
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		// Shrinking nulls the cut-off slots so they cannot resurface as taint when the length
		// grows again.
		if (newLength < oldLength) {
			Arrays.fill(data, newLength, oldLength, null);
			return data;
		}
		// Growing past the array's size copies the oldLength live entries into a larger array
		// whose new tail stays null. Otherwise the existing array already holds null past
		// oldLength.
		if (data.length < newLength) {
			final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
			System.arraycopy(data, 0, result, 0, oldLength);
			return result;
		}
		return data;
	}
	
	@Override
	public boolean requiresDelete(final TaintData[] data, final int oldLength, final int newLength) {
		return (data != null) && (newLength < oldLength);
	}
	
	@Override
	public TaintData[] delete(final TaintData[] data, final int oldLength, final int newLength, final int deleteFrom) {
		// Entries after the deleted range slide left over it, then the vacated tail is nulled. For
		// example, oldLength 10, newLength 7 and deleteFrom 2 give deletedCount 3 and tailLength
		// 5, so entries 5..9 move to 2..6 and slots 7..9 become null.
		final int deletedCount = oldLength - newLength;
		final int tailLength = newLength - deleteFrom;
		System.arraycopy(data, deleteFrom + deletedCount, data, deleteFrom, tailLength);
		Arrays.fill(data, newLength, oldLength, null);
		return data;
	}

	@Override
	public boolean requiresInsert(final TaintData[] data, final int oldLength, final int newLength, final TaintData[] from) {
		// Inserting tainted text needs work even into an untainted target, unless that target
		// could not be tracked at its new length. Untainted inserted text only matters when
		// existing taint has to shift right.
		if (oldLength == newLength) {
			return false;
		}
		if (from != null) {
			if ((data == null) && (newLength >= this.maxTaintDataLength)) {
				return false;
			}
			return true;
		}
		return data != null;
	}
	
	@Override
	public TaintData[] insert(final TaintData[] data, final int oldLength, final int newLength, final int insertOffset, final TaintData[] from, final int fromStart, final int capacityHint) {
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		// Example: oldLength 5, newLength 8 and insertOffset 2 give insertCount 3. Entries 2..4
		// move to 5..7, and slots 2..4 then take three entries of from, or null. The shift has to
		// come first, or the copy would overwrite entries before they move.
		final int insertCount = newLength - oldLength;
		if ((data != null) && (newLength <= data.length)) {
			System.arraycopy(data, insertOffset, data, insertOffset + insertCount, oldLength - insertOffset);
			if (from != null) {
				System.arraycopy(from, fromStart, data, insertOffset, insertCount);
			} else {
				Arrays.fill(data, insertOffset, insertOffset + insertCount, null);
			}
			return data;
		}
		// Without room, the prefix and the shifted suffix go into a new array. Here data may be
		// null when only from carries taint, leaving those slots null.
		final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
		if (data != null) {
			System.arraycopy(data, 0, result, 0, insertOffset);
			System.arraycopy(data, insertOffset, result, insertOffset + insertCount, oldLength - insertOffset);
		}
		if (from != null) {
			System.arraycopy(from, fromStart, result, insertOffset, insertCount);
		}
		return result;
	}
	
	@Override
	public boolean requiresGrowAt(final TaintData[] data, final int oldLength, final int newLength) {
		return (data != null) && (oldLength < newLength);
	}
	
	@Override
	public TaintData[] growAt(final TaintData[] data, final int oldLength, final int newLength, final int growOffset, final int capacityHint) {
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		// Same shifting as insert, but the opened gap of growSize slots is filled with null.
		final int growSize = newLength - oldLength;
		if (newLength <= data.length) {
			System.arraycopy(data, growOffset, data, growOffset + growSize, oldLength - growOffset);
			Arrays.fill(data, growOffset, growOffset + growSize, null);
			return data;
		}
		final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
		System.arraycopy(data, 0, result, 0, growOffset);
		System.arraycopy(data, growOffset, result, growOffset + growSize, oldLength - growOffset);
		return result;
	}

	@Override
	public boolean requiresAppend(final TaintData[] into, final int oldLength, final int newLength, final TaintData[] from) {
		if (oldLength == newLength) {
			return false;
		}
		if (from != null) {
			if ((into == null) && (newLength > this.maxTaintDataLength)) {
				return false;
			}
			return true;
		}
		return into != null;
	}
	
	@Override
	public TaintData[] append(final TaintData[] data, final int oldLength, final int newLength, final TaintData[] from, final int fromStart, final int capacityHint) {
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		// In place, the slots past oldLength are already null, so untainted appended text needs no
		// write.
		if ((data != null) && (newLength <= data.length)) {
			if (from != null) {
				final int appendLength = newLength - oldLength;
				System.arraycopy(from, fromStart, data, oldLength, appendLength);
			}
			return data;
		}
		final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
		if (data != null) {
			System.arraycopy(data, 0, result, 0, oldLength);
		}
		if (from != null) {
			final int appendLength = newLength - oldLength;
			System.arraycopy(from, fromStart, result, oldLength, appendLength);
		}
		return result;
	}
	
	@Override
	public boolean requiresGrowAtEnd(final TaintData[] data, final int oldLength, final int newLength) {
		return (data != null) && (oldLength != newLength);
	}
	
	@Override
	public TaintData[] growAtEnd(final TaintData[] data, final int oldLength, final int newLength, final int capacityHint) {
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		// With enough room there is nothing to do, since the slots past oldLength are already
		// null.
		if (newLength <= data.length) {
			return data;
		}
		final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
		System.arraycopy(data, 0, result, 0, oldLength);
		return result;
	}
	
	@Override
	public boolean requiresTrim(final TaintData[] data, final int length, final int oldCapacity, final int newCapacity) {
		// A trim is needed only when the capacity really changes and the array is not already that
		// size.
		return (data != null) && (data.length != newCapacity) && (oldCapacity != newCapacity);
	}
	
	@Override
	public TaintData[] trim(final TaintData[] data, final int length, final int oldCapacity, final int newCapacity) {
		// The new array keeps the first length entries, and newCapacity is capped like any other
		// allocation.
		final TaintData[] result = this.makeNewTaintDataArray(newCapacity);
		System.arraycopy(data, 0, result, 0, length);
		return result;
	}
	
	@Override
	public boolean requiresCopy(final TaintData[] data, final int length) {
		return (data != null) && (length > 0);
	}
	
	@Override
	public TaintData[] copy(final TaintData[] data, final int length, final int capacity) {
		// A value over the cap loses its taint instead of being copied. The copy has room for
		// capacity entries (capped), with the first length filled.
		if (length > this.maxTaintDataLength) {
			return null;
		}
		final TaintData[] result = this.makeNewTaintDataArray(capacity);
		System.arraycopy(data, 0, result, 0, length);
		return result;
	}
	
	@Override
	public boolean requiresCopy(final TaintData[] data) {
		return data != null;
	}
	
	@Override
	public TaintData[] copy(final TaintData[] data) {
		// Unlike the three-argument copy, this keeps the full array length and applies no cap.
		return data.clone();
	}
	
	@Override
	public boolean requiresFuzzyCopy(final TaintData[] data, final int targetLength) {
		// The target must be a positive length within the cap.
		return (data != null) && (targetLength > 0) && (targetLength <= this.maxTaintDataLength);
	}
	
	@Override
	public TaintData[] fuzzyCopy(final TaintData[] data, final int requiredLength) {
		if ((requiredLength < 1) || (data == null) || (data.length < 1)) {
			return null;
		}
		// The same length needs no resampling.
		if (data.length == requiredLength) {
			return data.clone();
		}
		final TaintData[] result = new TaintData[requiredLength];
		// decide which taint data entry to copy into each separate location of the result
		long dataLength = data.length; //make the same type to avoid overflow in multiplication
		// Each result slot takes the entry at the proportional position, rounded down. Data of
		// length 4 stretched to 6 reads indices 0, 0, 1, 2, 2, 3, and shrunk to 2 reads 0 and 2.
		// Because i stays below requiredLength, the index stays below data.length.
		for (int i = 0; i < requiredLength; ++i) {
			final int index = (int)((i * dataLength) / requiredLength);
			result[i] = data[index];
		}
		return result;
	}
	
	@Override
	public boolean requiresSlice(final TaintData[] data, final int fromStart, final int fromEnd) {
		return (data != null) && (fromEnd > fromStart);
	}
	
	@Override
	public TaintData[] slice(final TaintData[] data, final int fromStart, final int fromEnd) {
		// The slice is sized exactly to the range and is not capped.
		final TaintData[] result = new TaintData[fromEnd - fromStart];
		System.arraycopy(data, fromStart, result, 0, result.length);
		return result;
	}
	
	@Override
	public boolean requiresReplace(final TaintData[] data, final int newLength, final TaintData[] from) {
		if (from != null) {
			if ((data == null) && (newLength > this.maxTaintDataLength)) {
				return false;
			}
			return true;
		}
		return data != null;
	}
	
	@Override
	public TaintData[] replace(final TaintData[] data, final int oldLength, final int newLength, final int intoStart, final int intoEnd, final TaintData[] from, final int fromStart, final int capacityHint) {
		if (newLength > this.maxTaintDataLength) {
			return null;
		}
		if ((data != null) && (newLength <= data.length)) {
			// Example: oldLength 10, intoStart 2, intoEnd 5 and a one-character replacement give
			// newLength 8 and lengthChange -2. Entries 5..9 move to 3..7, slots 8 and 9 are
			// nulled, and one entry of from lands at 2. lengthChange plus removedCount equals the
			// replacement length.
			final int lengthChange = newLength - oldLength;
			System.arraycopy(data, intoEnd, data, intoEnd + lengthChange, oldLength - intoEnd);
			if (newLength < oldLength) {
				Arrays.fill(data, newLength, oldLength, null);
			}
			if (from != null) {
				final int removedCount = intoEnd - intoStart;
				System.arraycopy(from, fromStart, data, intoStart, lengthChange + removedCount);
			} else {
				// Untainted replacement text clears exactly the slots it now occupies.
				Arrays.fill(data, intoStart, intoEnd + lengthChange, null);
			}
			return data;
		}
		// Same layout as the in-place path, built in a new array; parts whose source is null stay
		// null.
		final TaintData[] result = this.makeNewTaintDataArray(capacityHint);
		if (data != null) {
			final int lengthChange = newLength - oldLength;
			System.arraycopy(data, 0, result, 0, intoStart);
			System.arraycopy(data, intoEnd, result, intoEnd + lengthChange, oldLength - intoEnd);
		}
		if (from != null) {
			final int lengthChange = newLength - oldLength;
			final int removedCount = intoEnd - intoStart;
			System.arraycopy(from, fromStart, result, intoStart, lengthChange + removedCount);
		}
		return result;
	}
	
	@Override
	public boolean requiresReplaceCharSequence(final TaintData[] sourceTaint, final TaintData[] replacementTaint, final int resultLength) {
		// Taint from either side may carry into the result, which must fit under the cap.
		return (resultLength <= this.maxTaintDataLength) && ((sourceTaint != null) || (replacementTaint != null));
	}
	
	@Override
	public TaintData[] replaceCharSequence(final String source, final TaintData[] sourceTaint, final String stringPattern, final int replacementLength, final TaintData[] replacementTaint, final int resultLength) {
		// An empty pattern follows String.replace, which puts the replacement before every
		// character and after the last one. With an empty replacement the source taint array
		// itself is returned, and with an empty source the replacement taint array is, neither
		// copied.
		if (stringPattern.length() == 0) {
			if (replacementLength == 0) {
				return sourceTaint;
			}
			if (source.length() == 0) {
				return replacementTaint;
			}
			final TaintData[] result = new TaintData[resultLength];
			int resultPtr = 0;
			// The loop runs source.length()+1 times, laying out the replacement and then one
			// source character. Source "ab" with a one-character replacement gives R a R b R, five
			// slots, which resultLength must match.
			for (int i = 0; i <= source.length(); ++i) {
				if (replacementTaint != null) {
					System.arraycopy(replacementTaint, 0, result, resultPtr, replacementLength);
				}
				resultPtr += replacementLength;
				if ((sourceTaint != null) && (i < source.length())) {
					result[resultPtr] = sourceTaint[i];
				}
				++resultPtr;
			}
			return result;
		}
		final TaintData[] result = new TaintData[resultLength];
		int sourcePtr = 0, resultPtr = 0;
		while (sourcePtr < source.length()) {
			// Matches are found left to right without overlap, since the search resumes after each
			// match. Unmatched text keeps its taint position by position, and each match becomes a
			// copy of the replacement taint.
			final int nextEntryStart = source.indexOf(stringPattern, sourcePtr);
			// With no further match the rest is copied and the result returned. A source ending in
			// a match instead leaves the loop with sourcePtr at its end.
			if (nextEntryStart < 0) {
				if (sourceTaint != null) {
					System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, source.length() - sourcePtr);
				}
				return result;
			}
			final int sourceCopyLength = nextEntryStart - sourcePtr;
			if (sourceTaint != null) {
				System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, sourceCopyLength);
			}
			sourcePtr = nextEntryStart + stringPattern.length();
			resultPtr += sourceCopyLength;
			if (replacementTaint != null) {
				System.arraycopy(replacementTaint, 0, result, resultPtr, replacementLength);
			}
			resultPtr += replacementLength;
		}
		return result;
	}
	
	@Override
	public boolean requiresConcat(final TaintData[] data1, final TaintData[] data2, final int resultLength) {
		return (resultLength <= this.maxTaintDataLength) && ((data1 != null) || (data2 != null));
	}
	
	@Override
	public TaintData[] concat(final TaintData[] data1, final int data1Length, final TaintData[] data2, final int data2Length) {
		// The result is sized to both lengths without a cap, which requiresConcat applies. A null
		// side leaves its slots null.
		final TaintData[] result = new TaintData[data1Length + data2Length];
		if (data1 != null) {
			System.arraycopy(data1, 0, result, 0, data1Length);
		}
		if (data2 != null) {
			System.arraycopy(data2, 0, result, data1Length, data2Length);
		}
		return result;
	}
	
	@Override
	public boolean requiresCloneForReverse(final TaintData[] data) {
		return false;
	}
	
	@Override
	public TaintData[] cloneForReverse(final TaintData[] data) {
		// Reverse gets no copy: the caller's array comes back as is, so any reversal works on that
		// array directly.
		return data;
	}
	
	@Override
	public boolean requiresExpandForMatcherQuoteReplacement(final TaintData[] data, final int length) {
		// Expansion is tracked only for a tainted value whose length fits under the cap.
		return (data != null) && (length <= this.maxTaintDataLength);
	}
	
	@Override
	public boolean shouldPropagateRegexReplacementTaint(final int resultLength) {
		return resultLength <= this.maxTaintDataLength;
	}
	
	@Override
	public TaintData[] allocatePropagateRegexReplacementTaint(final int resultLength, final int capacityHint) {
		// The size comes from capacityHint alone, capped; resultLength does not affect it.
		return this.makeNewTaintDataArray(capacityHint);
	}
	
}
