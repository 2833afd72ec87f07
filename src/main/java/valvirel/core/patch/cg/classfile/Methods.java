/*
 * Reads the u2-counted list of methods through Method.read and wraps any failure as a malformed
 * methods section at the start mark.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

public final class Methods {

	private final List<Method> methods;

	private Methods(List<Method> content) {
		this.methods = content;
	}

	public List<Method> getMethods() {
		return methods;
	}

	public static Methods read(ByteStream s, ConstantPool pool) throws FormatException {
		Mark mark = s.mark();
		try {
			int size = s.readUShort("method count");
			List<Method> content = new ArrayList<Method>(size);
			for (int i = 0; i < size; i++) {
				content.add(Method.read(s, pool, i));
			}
			// Unlike Fields, no section bytes are kept here; WriteOnlyPatchedMethods rebuilds the
			// count header when writing.
			return new Methods(content);
		} catch (FormatException e) {
			throw new FormatException(mark, "Malformed methods", e);
		}
	}

}
