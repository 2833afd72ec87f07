package valvirel.core.patch.cg.checksum;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.classfile.Attribute;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Field;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethodTable;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Writes the canonical text of a class file, the text its patch checksum is taken over. Lines, in
 * this order: every pool constant in pool order, each written through ConstantCanonicalText; the
 * class with its modifiers, superclass and interfaces; every field with its descriptor; every
 * method with its descriptor and the name and hex-encoded body of each of its attributes.
 */
public final class CanonicalText {

	private static final String HEX_ALPHABET = "0123456789ABCDEF";


	private CanonicalText() {

	}


	public static void createText(ClassFile classFile, CanonicalTextConsumer consumer) throws FormatException {

		ConstantPool pool = classFile.getConstantPool();
		appendConstants(pool, readBootstrapMethods(classFile, pool), consumer);

		consumer.append("class,").append(Integer.toString(classFile.getModifiers()))
			.append(',').append(classFile.getName())
			.append(',').append(classFile.getSuperClass() == null ? "" : classFile.getSuperClass());
		// Interfaces, fields, methods and attributes are written in the order the getters return
		// them. Any change of that order changes the text, and so the checksum.
		for(String implemented : classFile.getInterfaces())
			consumer.append(',').append(implemented);
		consumer.append('\n');

		for(Field field : classFile.getFields().getFields())
			consumer.append("field,").append(field.getName()).append(',').append(field.getDescriptor()).append('\n');

		for(Method method : classFile.getMethods().getMethods()) {
			consumer.append("method,").append(method.getName()).append(',').append(method.getDescriptor());
			// Only method attributes are written. Field and class attributes other than
			// BootstrapMethods leave the text unchanged.
			for(Attribute attribute : method.getAttributes().getAttributes()) {
				consumer.append(',').append(attribute.getName()).append(',');
				appendHex(attribute.getValue(), consumer);
			}
			consumer.append('\n');
		}
	}


	/**
	 * Dynamic constants are written with their bootstrap methods, so the table is read first; a
	 * class without the attribute has an empty one.
	 */
	private static BootstrapMethodTable readBootstrapMethods(ClassFile classFile, ConstantPool pool) throws FormatException {

		Attribute attribute = classFile.getAttributes().getAttribute("BootstrapMethods");
		if(attribute == null)
			return BootstrapMethodTable.EMPTY;

		ByteStream stream = attribute.getValue().openStream();
		// The mark is taken before reading, so a failure points at the attribute's start.
		Mark start = stream.mark();
		try {
			return BootstrapMethodTable.read(stream, pool);
		} catch(IllegalStateException e) {
			throw new FormatException(start, "Invalid bootstrap methods", e);
		}
	}


	/**
	 * Walks the pool from index 1 until an index fails, stepping over the unusable second slot of
	 * each long or double.
	 */
	private static void appendConstants(ConstantPool pool, BootstrapMethodTable bootstrapMethods, CanonicalTextConsumer consumer) {

		for(int index = 1; ; ++index) {
			Constant<?> constant;
			try {
				constant = pool.get(index);
			} catch(PoolAccessException e) {
				return;
			}

			ConstantCanonicalText.append(constant, pool, bootstrapMethods, consumer);
			consumer.append('\n');
			// A long at index 3 fills slots 3 and 4, so the next line is for index 5.
			if(constant.getKind() == Constants.LONG || constant.getKind() == Constants.DOUBLE)
				++index;
		}
	}


	private static void appendHex(ByteSequence bytes, CanonicalTextConsumer consumer) {

		for(int i = 0; i < bytes.getByteCount(); ++i) {
			int data = bytes.byteAt(i);
			// Each byte becomes two upper-case digits, e.g. 0xAF gives "AF". The mask also keeps a
			// sign-extended byte in range, since -81 >> 4 & 0x0F is 10.
			consumer.append(HEX_ALPHABET.charAt(data >> 4 & 0x0F));
			consumer.append(HEX_ALPHABET.charAt(data & 0x0F));
		}
	}
}
