/*
 * Parses one method entry, resolving its name and descriptor through the constant pool. It records
 * two overlapping byte spans from the same start mark: the prologue before the attributes, and the
 * full entry after them. A patcher can therefore keep the prologue and swap only the attributes
 * section.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Parsed method entry; the prologue holds the access flags, name and
 * descriptor indices preceding the attributes.
 */
public final class Method {

	private final Bytes			prologue;
	private final String		name;
	private final String		descriptor;
	private final Attributes	attributes;
	private final Bytes			representation;

	private Method(Bytes prologue, String name, String descriptor, Attributes attributes, Bytes representation) {
		this.prologue = prologue;
		this.name = name;
		this.descriptor = descriptor;
		this.attributes = attributes;
		this.representation = representation;
	}

	public Bytes getPrologue() {
		return prologue;
	}

	/**
	 * JVM-style method name like &lt;init&gt;
	 */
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
	 * The prologue is captured right after the three u2 values, so it is 6 bytes. The attributes
	 * are read next, and the representation is taken from the same mark, so it also contains the
	 * prologue. Pool and format errors are rethrown at the entry start with the method's position.
	 */
	public static Method read(ByteStream s, ConstantPool pool, int number) throws FormatException {
		Mark entryStart = s.mark();
		try {
			s.readUShort("access flags");
			String name = pool.get(Constants.UTF8, s.readUShort("name index"));
			String descriptor = pool.get(Constants.UTF8, s.readUShort("descriptor index"));
			Bytes prologue = entryStart.getMarkedBytes();
			Attributes attributes = Attributes.read(s, pool);
			Bytes rep = entryStart.getMarkedBytes();
			return new Method(prologue, name, descriptor, attributes, rep);
		} catch (PoolAccessException e) {
			throw new FormatException(entryStart, "Malformed method index=" + number, e);
		} catch (FormatException e) {
			throw new FormatException(entryStart, "Malformed method index=" + number, e);
		}
	}

}
