/*
 * Produces a class file image in which method attributes may be replaced by a MethodPatcher. The
 * prologue, class and hierarchy bytes, fields and class attributes are copied from the parsed
 * file. Methods are rebuilt from their prologues plus patched or original attributes. The constant
 * pool comes from a builder seeded with the original pool, which patchers may extend. Sizes and
 * output are computed on demand from these parts.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Class file with patched methods and the constant pool as built up by the
 * patcher.
 */
public final class WriteOnlyPatchedClassFile implements Bytes {

	private final Bytes				prologue;
	private final Bytes				constantPool;
	private final Bytes				classAndHierarchyDescriptor;
	private final Fields			fields;
	private final WriteOnlyPatchedMethods	methods;
	private final Attributes		attributes;

	WriteOnlyPatchedClassFile(Bytes prologue, Bytes constantPool, Bytes classAndHierarchyDescriptor, Fields fields,
			WriteOnlyPatchedMethods methods, Attributes attributes) {
		this.prologue = prologue;
		this.constantPool = constantPool;
		this.classAndHierarchyDescriptor = classAndHierarchyDescriptor;
		this.fields = fields;
		this.methods = methods;
		this.attributes = attributes;
	}

	@Override
	public int getByteCount() {
		// Sums the parts in the order copyTo writes them; the pool size is read from the builder
		// at each call.
		return prologue.getByteCount() + constantPool.getByteCount() + classAndHierarchyDescriptor.getByteCount()
				+ fields.getRepresentation().getByteCount() + methods.getByteCount()
				+ attributes.getRepresentation().getByteCount();
	}

	@Override
	public void copyTo(byte[] dest, int offset) {
		ByteArrayWriter w = new ByteArrayWriter(dest, offset, getByteCount());

		w.writeBytes(prologue);
		w.writeBytes(constantPool);
		w.writeBytes(classAndHierarchyDescriptor);
		w.writeBytes(fields.getRepresentation());
		w.writeBytes(methods);
		w.writeBytes(attributes.getRepresentation());
	}

	/**
	 * Patches a regular class file using a patcher which may or may not request
	 * patched methods.
	 * 
	 * @return a patched file that only supports bytes write access or null if
	 *         the patcher never returned a modified method
	 */
	public static Bytes from(ClassFile file, MethodPatcher patcher) throws PoolAccessException {
		if (patcher == null)
			return null;

		// One builder is shared by all patch calls, so entries added for one method are visible to
		// later ones and are written as the pool.
		ConstantPoolBuilder builder = ConstantPoolBuilder.createFor(file.getConstantPool());
		boolean patched = false;
		List<Method> oldMethods = file.getMethods().getMethods();
		List<WriteOnlyPatchedMethod> newMethods = new ArrayList<WriteOnlyPatchedMethod>(oldMethods.size());
		for (Method m : oldMethods) {
			Bytes patchRep = patcher.patch(m.getName(), m.getDescriptor(), m.getAttributes(), builder);
			if (patchRep != null) {
				patched = true;
			}
			// Unpatched methods keep their original attributes bytes, so the rebuilt list has one
			// entry per original method, in the same order.
			Bytes rep = patchRep != null ? patchRep : m.getAttributes().getRepresentation();
			newMethods.add(new WriteOnlyPatchedMethod(m.getPrologue(), rep));
		}
		if (!patched)
			return null;

		return new WriteOnlyPatchedClassFile(file.getPrologue(), builder, file.getClassAndHierarchyDescriptor(),
				file.getFields(), new WriteOnlyPatchedMethods(newMethods), file.getAttributes());
	}

}
