/*
 * Reads the u2-counted list of fields, delegating each entry to Field.read. It keeps the section's
 * raw bytes, which a patched class file copies unchanged.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

public final class Fields {

	private final Bytes			representation;
	private final List<Field>	fields;

	private Fields(Bytes representation, List<Field> entries) {
		this.representation = representation;
		this.fields = entries;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	public List<Field> getFields() {
		return fields;
	}

	public static Fields read(ByteStream s, ConstantPool pool) throws FormatException {
		Mark mark = s.mark();
		try {
			int size = s.readUShort("field count");
			List<Field> entries = new ArrayList<Field>(size);
			for (int i = 0; i < size; i++) {
				entries.add(Field.read(s, pool, i));
			}
			// The representation spans the count and all entries; with a count of 0 it is just the
			// 2 count bytes and the list is empty.
			return new Fields(mark.getMarkedBytes(), entries);
		} catch (FormatException e) {
			throw new FormatException(mark, "Malformed fields section", e);
		}
	}

}
