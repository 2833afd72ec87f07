/*
 * Parses a complete class file in file order from one stream: magic and version, constant pool,
 * access flags with this, super and interface names, then fields, methods and attributes. The
 * constant pool is parsed first because every later name is resolved through it. Alongside the
 * decoded values it keeps the raw byte spans of the prologue and of the class and hierarchy block,
 * which a patched file reuses unchanged. Failures surface as FormatException tied to a stream
 * mark.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Java .class file contents held in structural form with the exception of Code
 * attributes which are only provided as Bytes (that should be treated as
 * uninterpretable blobs).
 */
public final class ClassFile {

	private static final int	CLASS_FILE_MAGIC	= 0xcafebabe;
	/**
	 * Major versions above this are rejected; lower ones pass through.
	 */
	private static final int	MAX_SUPPORTED_VERSION = 63;

	private final Bytes			prologue;						// magic, minor/major version
	private final int			minorVersion;
	private final int			majorVersion;
	private final ConstantPool	constantPool;

	/**
	 * Raw bytes from the access flags through the end of the interface list.
	 */
	private final Bytes			classAndHierarchyDescriptor;
	private final int			modifiers;
	private final String		name;
	private final String		superClass;
	private final List<String>	interfaces;

	private final Fields		fields;
	private final Methods		methods;
	private final Attributes	attributes;

	private ClassFile(Bytes prologue, int minorVersion, int majorVersion, ConstantPool constantPool, int modifiers,
			String name, String superClass, List<String> interfaces, Bytes classAndHierarchyDescriptor, Fields fields,
			Methods methods, Attributes attributes) {
		this.prologue = prologue;
		this.minorVersion = minorVersion;
		this.majorVersion = majorVersion;
		this.constantPool = constantPool;
		this.modifiers = modifiers;
		this.name = name;
		this.superClass = superClass;
		this.interfaces = interfaces;
		this.classAndHierarchyDescriptor = classAndHierarchyDescriptor;
		this.fields = fields;
		this.methods = methods;
		this.attributes = attributes;
	}

	/**
	 * Magic and major/minor version numbers.
	 */
	public Bytes getPrologue() {
		return prologue;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	public int getModifiers() {
		return modifiers;
	}

	/**
	 * A binary name used by JVM.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Null for java.lang.Object, otherwise binary name like name field.
	 */
	public String getSuperClass() {
		return superClass;
	}

	/**
	 * Binary names of implemented interfaces.
	 */
	public List<String> getInterfaces() {
		return interfaces;
	}

	public Bytes getClassAndHierarchyDescriptor() {
		return classAndHierarchyDescriptor;
	}

	public Fields getFields() {
		return fields;
	}

	public Methods getMethods() {
		return methods;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * The stream is consumed strictly in class file order, so reordering any of these reads would
	 * misalign every later field. The final verifyEof call checks that nothing follows the
	 * attributes section.
	 */
	public static ClassFile read(ByteSequence b) throws FormatException {
		ByteStream s = b.openStream();

		Mark classStart = s.mark();
		int magic = s.readInt("class file magic");
		if (magic != CLASS_FILE_MAGIC)
			throw new FormatException(classStart, "Invalid class file magic " + Integer.toHexString(magic));

		int minorVersion = s.readUShort("minor version");
		int majorVersion = s.readUShort("major version");
		if (majorVersion > MAX_SUPPORTED_VERSION)
			throw new FormatException(classStart, "Unsupported major version " + majorVersion + ", only "
					+ MAX_SUPPORTED_VERSION + " is supported");
		// Captured before the pool is parsed, so it covers exactly the u4 magic and two u2
		// versions, 8 bytes.
		Bytes prologue = classStart.getMarkedBytes();

		ConstantPool pool = ConstantPool.parse(s);

		Mark classRepStart = s.mark();
		int modifiers = s.readUShort("access flags");

		Mark nameIndexStart = s.mark();
		int nameIndex = s.readUShort("this class");
		String name;
		try {
			name = pool.get(Constants.CLASS, nameIndex);
		} catch (PoolAccessException e) {
			throw new FormatException(nameIndexStart, "Invalid name index " + nameIndex);
		}

		Mark superNameIndexStart = s.mark();
		int superNameIndex = s.readUShort("super class");
		String superClass;
		try {
			// Index 0 means no superclass and yields null without a pool lookup.
			superClass = superNameIndex == 0 ? null : pool.get(Constants.CLASS, superNameIndex);
		} catch (PoolAccessException e) {
			throw new FormatException(superNameIndexStart, "Invalid superclass index " + superNameIndex, e);
		}

		int intfCount = s.readUShort("interface count");
		List<String> interfaces = new ArrayList<String>(intfCount);
		// Each interface gets its own mark, so an unresolved index is reported at that entry along
		// with its position in the list.
		for (int i = 0; i < intfCount; i++) {
			Mark intfNameIndexStart = s.mark();
			int intfIndex = s.readUShort("implemented interface");
			try {
				interfaces.add(pool.get(Constants.CLASS, intfIndex));
			} catch (PoolAccessException e) {
				throw new FormatException(intfNameIndexStart, "Invalid implemented interface number " + i
						+ ", pool index " + intfIndex, e);
			}
		}
		// Spans flags, this, super, count and interface indices; with two interfaces that is
		// 2+2+2+2+2*2 = 12 bytes.
		Bytes classAndHierarchyDescriptor = classRepStart.getMarkedBytes();

		Fields fields = Fields.read(s, pool);
		Methods methods = Methods.read(s, pool);
		Attributes attributes = Attributes.read(s, pool);
		s.verifyEof();

		return new ClassFile(prologue, minorVersion, majorVersion, pool, modifiers, name, superClass, interfaces,
				classAndHierarchyDescriptor, fields, methods, attributes);
	}

}
