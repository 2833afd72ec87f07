/*
 * Parses one attribute entry from a class file stream and resolves its name through the constant
 * pool. It keeps the body bytes, and also the whole raw entry so the attribute can be written back
 * unchanged.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class Attribute {

	private final String		name;
	private final ByteSequence	value;
	private final Bytes			representation;

	public Attribute(String name, ByteSequence value, Bytes representation) {
		this.name = name;
		this.value = value;
		this.representation = representation;
	}

	/**
	 * Attribute name constant, always resides in the constant pool.
	 */
	public String getName() {
		return name;
	}

	public ByteSequence getValue() {
		return value;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	/**
	 * Reads the u2 name index, the u4 length and the body, in that order. For a length of 10, the
	 * value is 10 bytes and the marked representation is 16 bytes, header included. Pool and
	 * format failures are both rethrown as FormatException at the entry start, tagged with the
	 * attribute's position.
	 */
	public static Attribute read(ByteStream s, ConstantPool pool, int number) throws FormatException {
		Mark attrStart = s.mark();
		try {
			String name = pool.get(Constants.UTF8, s.readUShort("name index"));
			int len = s.readUInt("length");
			ByteSequence value = s.readBytes("attribute body", len);
			ByteSequence rep = attrStart.getMarkedBytes();
			return new Attribute(name, value, rep);
		} catch (PoolAccessException e) {
			throw new FormatException(attrStart, "Malformed attribute index=" + number, e);
		} catch (FormatException e) {
			throw new FormatException(attrStart, "Malformed attribute index=" + number, e);
		}
	}

}
