package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Inspects a method and optionally returns patched method representation.
 */
public interface MethodPatcher {

	/**
	 * Analyzes the method and may patch it. The method prologue is kept as is;
	 * a returned representation replaces the method's attributes section.
	 * 
	 * @param name
	 *            method name
	 * @param descriptor
	 *            method descriptor
	 * @param attributes
	 *            method attributes
	 * @param pool
	 *            can be modified
	 * @return a patched attributes representation or null for intact
	 */
	Bytes patch(String name, String descriptor, Attributes attributes, ConstantPoolBuilder pool)
			throws PoolAccessException;

}
