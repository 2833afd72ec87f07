package valvirel.core.armr.patch;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

/**
 * Creates a patch consumer only for classes that have patch rules, filtered by checksum when any
 * are set.
 */
public final class PatchRuleConsumerFactory extends MethodConsumerFactory {

	private final boolean isDebug;

	public PatchRuleConsumerFactory(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	@Override
	public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor visitor) {
		// Returning null means no consumer for this class.
		if(!shouldProcess(visitor.getClassFileInfo()))
			return null;
		// get the patches, make sure that you get only those that should be applied
		// using the class checksum for the same
		PatchRuleStorage patchRules = PatchBackend.getRuleStorage();
		
			ClassPatchAccessor table;
			
			// The assignment inside the condition runs only when patchRules is non-null.
			if(
					// rules is not null
					patchRules != null 
					&&
					// some patches exist for this class
					!(table = patchRules.getPatchesForClass(visitor.getClassName())).isEmpty()
			) {
				// call the right methods to get the patches to apply
				if(table.hasChecksum()) {
					// The checksum is computed over the verifier's raw class bytes.
					table = PatchChecksumController.getPatchesToApply(
						visitor.getClassName(), 
						visitor.getClassReader().b, 
						table
					);
				}
				
				// The table may be empty after checksum filtering; a consumer is still returned.
				return new PatchRuleConsumer(isDebug, visitor, table);
			}
		
		// no patches for this class
		return null;
	}

	@Override
	public boolean shouldProcess(ClassFileInfo classFile) {
		PatchRuleStorage patchRules = PatchBackend.getRuleStorage();
		return patchRules != null && !patchRules.getPatchesForClass(classFile.getName()).isEmpty();  
	}

}
