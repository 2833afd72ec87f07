/*
 * Stands in for all three tainting interfaces at once, so a caller holding any of them gets the
 * same answers. Queries report no taint data, setters and updaters drop their input, and the
 * string factories return plain strings built from their arguments. It keeps no state, so each
 * result depends only on the call's arguments.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * Tainting service that does nothing: nothing is ever tainted and tainting is always
 * disabled.
 */
public class NoopTaintingService implements TaintInformationService, TaintSwitch, TaintingService {
	
	/**
	 * The class holds no fields, so this one instance can be shared across threads and across all
	 * three interface roles.
	 */
	public static final NoopTaintingService INSTANCE = new NoopTaintingService();
	
	
	
	
	/**
	 * Returns null - no taint data is ever kept.
	 */
	@Override
	public TaintData[] getTaintData(String string) {
		return null;
	}
	
	/**
	 * Array and builder lookups follow the string case: null means no taint data is known.
	 */
	@Override
	public TaintData[] getTaintData(byte[] array) {
		return null;
	}
	
	@Override
	public TaintData[] getTaintData(char[] array) {
		return null;
	}
	
	@Override
	public TaintData[] getTaintData(StringBuffer string) {
		return null;
	}
	
	@Override
	public TaintData[] getTaintData(StringBuilder string) {
		return null;
	}
	
	
	
	
	/**
	 * Returns false - string is never tainted.
	 */
	@Override
	public boolean isTainted(String string) {
		return false;
	}
	
	/**
	 * Returns true - string is never tainted.
	 */
	@Override
	public boolean isNotTainted(String string) {
		return true;
	}
	
	/**
	 * Each isTainted and isNotTainted pair gives opposite answers for the same input type.
	 */
	@Override
	public boolean isTainted(byte[] array) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(byte[] array) {
		return true;
	}
	
	@Override
	public boolean isTainted(char[] array) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(char[] array) {
		return true;
	}
	
	@Override
	public boolean isTainted(StringBuffer string) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(StringBuffer string) {
		return true;
	}
	
	@Override
	public boolean isTainted(StringBuilder string) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(StringBuilder string) {
		return true;
	}
	
	
	
	
	/**
	 * Returns false - tainting is never enabled.
	 */
	@Override
	public boolean isTaintingEnabled() {
		return false;
	}
	
	// Consequently all sources are disabled
	@Override
	public boolean isTaintSourceEnabled(TaintSource sourceToCheck) {
		// Returns false for any source, null included, since the argument is never read.
		return false;
	}
	
	/**
	 * The sources are ignored, so isTaintingEnabled still returns false after this call.
	 */
	@Override
	public void setTaintingEnabled(EnumSet<TaintSource> sourcesToEnable) {
	}
	
	@Override
	public void setTaintingDisabled(EnumSet<TaintSource> sourcesToDisable) {
	}
	
	
	
	
	/**
	 * Returns the same reference unchanged, and the metadata is dropped.
	 */
	@Override
	public String newTaintedString(String string, TaintData[] metadata) {
		return string;
	}
	
	/**
	 * Copies the chars into a new untainted String; a null array makes the String constructor
	 * throw.
	 */
	@Override
	public String newTaintedString(char[] array, TaintData[] metadata) {
		return new String(array);
	}
	
	@Override
	public String newTaintedString(String string, TaintData metadata) {
		return string;
	}
	
	/**
	 * The String constructor checks the range and throws when it is out of bounds, for example
	 * offset 3 and length 5 on a 6-char array.
	 */
	@Override
	public String newTaintedString(char[] array, int offset, int length, TaintData[] metadata) {
		return new String(array, offset, length);
	}
	
	
	
	
	@Override
	public void clearTaintData(String string) {
	}
	
	@Override
	public void setTaintDataDeprecated(String string, TaintData[] metadata) {
	}
	
	@Override
	public String toTaintedString(char[] array, int offset, int length) {
		return new String(array, offset, length);
	}
	
	
	
	
	/**
	 * Array and builder setters and updaters discard their metadata, so a later getTaintData on
	 * the same object still returns null.
	 */
	@Override
	public void setTaintData(byte[] array, TaintData[] metadata) {
	}
	
	@Override
	public void updateTaintData(byte[] source, int sourceOffset, TaintData[] destination, int destinationOffset, int length) {
	}
	
	@Override
	public void setTaintData(char[] array, TaintData[] metadata) {
	}
	
	@Override
	public void updateTaintData(char[] source, int sourceOffset, TaintData[] destination, int destinationOffset, int length) {
	}
	
	
	
	
	@Override
	public void setTaintData(StringBuffer string, TaintData[] metadata) {
	}
	
	@Override
	public void updateTaintData(StringBuffer string, TaintData[] oldMetadata, TaintData[] metadata) {
	}
	
	@Override
	public void setTaintData(StringBuilder string, TaintData[] metadata) {
	}
	
	@Override
	public void updateTaintData(StringBuilder string, TaintData[] oldMetadata, TaintData[] metadata) {
	}
	
	
	
	
	/**
	 * Returns -1 - tainting is disabled.
	 */
	@Override
	public int maxTaintDataLength() {
		return -1;
	}
	
	/**
	 * Returns false - tainting is disabled.
	 */
	@Override
	public boolean isUsingCapacityExpansion() {
		return false;
	}
}
