/*
 * Reads a u2-counted run of attributes through Attribute.read. It keeps the parsed list together
 * with the raw bytes of the whole section, so owners can copy the section verbatim.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

/**
 * Parsed attributes section.
 */
public final class Attributes {

	private final Bytes				representation;
	private final List<Attribute>	attributes;

	private Attributes(Bytes representation, List<Attribute> attributes) {
		this.representation = representation;
		this.attributes = attributes;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the first attribute whose name matches, or null when none does; a null name throws
	 * NullPointerException because equals is called on it.
	 */
	public Attribute getAttribute(String name) {
		for (Attribute a : attributes) {
			if (name.equals(a.getName()))
				return a;
		}
		return null;
	}

	public static Attributes read(ByteStream s, ConstantPool pool) throws FormatException {
		Mark mark = s.mark();
		try {
			int count = s.readUShort("Attribute count");
			List<Attribute> attributes = new ArrayList<Attribute>(count);
			for (int i = 0; i < count; i++) {
				attributes.add(Attribute.read(s, pool, i));
			}
			// The marked bytes span the count and every attribute, e.g. 2 + 16 + 8 bytes for two
			// attributes of those sizes.
			return new Attributes(mark.getMarkedBytes(), attributes);
		} catch (FormatException e) {
			throw new FormatException(mark, "Malformed attributes section", e);
		}
	}

}
