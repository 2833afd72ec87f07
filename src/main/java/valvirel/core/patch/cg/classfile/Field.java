/*
 * Parses one field entry, resolving its name and descriptor from the constant pool and reading its
 * nested attributes. It keeps the entry's raw bytes for verbatim output.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class Field {

	private final String		name;
	private final String		descriptor;
	private final Attributes	attributes;
	private final Bytes			representation;

	private Field(String name, String descriptor, Attributes attributes, Bytes representation) {
		this.name = name;
		this.descriptor = descriptor;
		this.attributes = attributes;
		this.representation = representation;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	/**
	 * Reads access flags, name index, descriptor index and attributes, in that order. The flags
	 * are read only to advance the stream, yet they are still part of the marked representation.
	 * Both lookup and format errors are rethrown at the entry start with the field's position.
	 */
	public static Field read(ByteStream s, ConstantPool pool, int number) throws FormatException {
		Mark entryStart = s.mark();
		try {
			s.readUShort("access flags");
			String name = pool.get(Constants.UTF8, s.readUShort("name index"));
			String descriptor = pool.get(Constants.UTF8, s.readUShort("descriptor index"));
			Attributes attributes = Attributes.read(s, pool);
			Bytes rep = entryStart.getMarkedBytes();
			return new Field(name, descriptor, attributes, rep);
		} catch (PoolAccessException e) {
			throw new FormatException(entryStart, "Malformed field index=" + number, e);
		} catch (FormatException e) {
			throw new FormatException(entryStart, "Malformed field index=" + number, e);
		}
	}

}
