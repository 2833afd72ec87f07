package valvirel.core.armr.patch;

import renlera.impl.checksum.ChecksumUtils;

import java.io.PrintWriter;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Splits a class's patch table by checksum, reporting patches that cannot apply before returning
 * those that can.
 */
class PatchChecksumController {

	private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;
	
	/**
	 * Returns the subset of table whose patches may be applied to classBytes; every excluded patch
	 * is notified once.
	 */
	static ClassPatchAccessor getPatchesToApply(String className, byte[] classBytes, ClassPatchAccessor table) {
		String checksum = computeChecksum(classBytes);
		
		PatchMatcher<String> matcher = new PatchChecksumMatcher(checksum);
		// A null checksum means computeChecksum failed, so only patches with an empty checksum
		// list survive.
		if(checksum == null) {
			// only patches without checksums can be applied if we don't have a checksum
			
			// tell them the checksum is not available!
			matcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS);
			for(Patch patch : table.filter(matcher).getAllPatches())
				patch.onClassChecksumUnavailable();
			
			// any patches that are remaining currently are the ones without checksums 
			matcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS);
			
			return table.filter(matcher);
		}
		
		// report those which have checksums set but none of them match
		matcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
		// The matcher is reused, so each filter must run before the next withAnyOf or withNoneOf
		// replaces its rule.
		for(Patch patch : table.filter(matcher).getAllPatches()) {
			patch.onChecksumMismatch(className, checksum);
		}
		
		// return those which have no checksums set
		// or any of the checksums match
		matcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
		return table.filter(matcher);
	}

	private static String computeChecksum(byte[] classBytes) {
		try {
			// Debug output from the checksum routine goes to the VM debug stream.
			return ChecksumUtils.generateChecksumForClassBytes(classBytes, new PrintWriter(VMLog.getDebugStream()));
		}
		// fail safe
		catch(Throwable t) {
			VMLog.debug(LOG_CATEGORY, "Problem occurred while computing checksum");
			VMLog.debug(LOG_CATEGORY, t);
			return null;
		}
	}
}
