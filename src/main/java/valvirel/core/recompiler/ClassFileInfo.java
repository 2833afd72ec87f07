package valvirel.core.recompiler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.utils.ByteUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Wrapper for class file analysis code. Most ClassFileInfo methods parse the
 * class byte array (i.e. searching the constant pool or walking through
 * structures in the class file byte array) and cache results when possible.
 */
public final class ClassFileInfo implements
		AdditionalOpcodes, Cloneable {

	private static final int INVALID_VALUE = -1;

	//
	// Class Constants
	//
	static final int CONSTANT_Class = 7;
	static final int CONSTANT_Fieldref = 9;
	static final int CONSTANT_Methodref = 10;
	static final int CONSTANT_InterfaceMethodref = 11;
	static final int CONSTANT_String = 8;
	static final int CONSTANT_Integer = 3;
	static final int CONSTANT_Float = 4;
	static final int CONSTANT_Long = 5;
	static final int CONSTANT_Double = 6;
	static final int CONSTANT_NameAndType = 12;
	static final int CONSTANT_Utf8 = 1;
	static final int CONSTANT_MethodHandle = 15;
	static final int CONSTANT_MethodType = 16;
	static final int CONSTANT_InvokeDynamic = 18;
	//
	// Access Flags
	//
	private static final int SYNTHETIC = 0x1000;

	//
	// Instance data
	//
	private byte[] classFile;
	private int startIndex;
	private int endIndex;
	private volatile boolean cloned;

	//
	// Lazy loaded
	//
	private int constantPoolCount;
	private int[] items;
	private int accessFlagsIndex;
	private int fieldsIndex;
	private int methodsIndex;
	private int classAttributesIndex;

	private String[] stringConstants;

	private MemberInfo firstFieldInfo;
	private MemberInfo firstMethodInfo;

	/**
	 * Returns true of this class file info appears to contain a class file that
	 * matches the specified class.
	 *
	 * @param clazz
	 *		Class instance to test class file against
	 * @return true if class file matches
	 */
	boolean isCompatible(Class<?> clazz) {
		// Initialization failure counts as incompatible without a self-test report; only failures
		// during the comparison itself are reported.
		try {
			UnsafeUtils.ensureClassInitialized(clazz);
		}
		catch (Throwable t) {
			return false;
		}
		try {
			return isCompatibleImpl(clazz);
		}
		catch (Throwable t) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return false;
		}
	}

	private boolean isCompatibleImpl(Class<?> clazz)
			throws Exception {
		if (clazz == null) {
			return false;
		}
		if (!isName(clazz) || !isSuperclass(clazz.getSuperclass())) {
			return false;
		}
		if (!isModifiers(clazz.getModifiers())) {
			return false;
		}
		if (!hasInterfaces(clazz.getInterfaces())) {
			return false;
		}
		Field fields[] = clazz.getDeclaredFields();
		if (getFieldCount() != fields.length) {
			return false;
		}
		MemberInfo searchFor = new MemberInfo();
		MemberInfo members = getFieldInfo();
		for (Field field : fields) {
			searchFor.set(field.getName(), field.getType());
			if (members == null || !members.hasMember(searchFor)) {
				return false;
			}
			// Field modifiers are compared under mask 0xDF, which drops volatile-adjacent flag
			// bits above bit 7 such as synthetic and enum.
			if (!isFieldModifiersMatch(searchFor, field.getModifiers())) {
				return false;
			}
		}
		Method methods[] = clazz.getDeclaredMethods();
		Constructor constructors[] = clazz.getDeclaredConstructors();
		//
		// Reflection does not report <clinit>; count it if the class file has one:
		//
		int clazzMethodCount = methods.length + constructors.length;
		members = getMethodInfo();
		if (members != null && members.hasMember("<clinit>", "()V")) {
			clazzMethodCount++;
		}
		// The recount gives the same total as the first count; the second check only repeats the
		// comparison.
		if (getMethodCount() != clazzMethodCount) {
			//
			// Recount if not equal:
			//
			int methodCount = 0;
			if (members != null && members.hasMember("<clinit>", "()V")) {
				methodCount++;
			}
			methodCount += methods.length;
			for (Constructor con : constructors) {
				methodCount++;
			}
			if (getMethodCount() != methodCount) {
				return false;
			}
		}
		for (Method method : methods) {
			searchFor.set(method.getName(), method.getParameterTypes(),
					method.getReturnType());
			if (members == null || !members.hasMember(searchFor)) {
				return false;
			}
			if (!isMethodModifiersMatch(searchFor, method.getModifiers())) {
				return false;
			}
		}
		for (Constructor con : constructors) {
			searchFor.setConstructor(con.getParameterTypes());
			if (members == null || !members.hasMember(searchFor)) {
				return false;
			}
			if (!isMethodModifiersMatch(searchFor, con.getModifiers())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Index 0 means not computed yet; a real offset is never 0 because the magic and version
	 * precede these structures.
	 */
	private int getFieldsIndex() {
		if (fieldsIndex == 0) {
			int index = getAccessFlagsIndex();
			// Skips access_flags, this_class and super_class, two bytes each, to reach
			// interfaces_count.
			index += 6;
			// Skip interfaces
			index += 2 + readShort(index) * 2;
			fieldsIndex = index;
		}
		return fieldsIndex;
	}

	private int getMethodsIndex() {
		if (methodsIndex == 0) {
			int index = getFieldsIndex();
			int fieldCount = readShort(index);
			index += 2;
			// Skip fields
			for (int field = 0; field < fieldCount; field++) {
				// Each field_info and method_info starts with access flags, name index and
				// descriptor index, 6 bytes before its attribute count.
				index += 6;
				index = skipAttributes(index);
			}
			methodsIndex = index;
		}
		return methodsIndex;
	}

	private int getClassAttributesIndex() {
		if (classAttributesIndex == 0) {
			int index = getMethodsIndex();
			int methodCount = readShort(index);
			index += 2;
			// Skip methods
			for (int method = 0; method < methodCount; method++) {
				index += 6;
				index = skipAttributes(index);
			}
			classAttributesIndex = index;
		}
		return classAttributesIndex;
	}

	private int skipAttributes(int attributeIndex) {
		int index = attributeIndex;
		final int attrCount = readShort(attributeIndex);
		index += 2;
		for (int attr = 0; attr < attrCount; attr++) {
			// Each attribute header is a 2-byte name index plus a 4-byte length, so one attribute
			// takes 6 + length bytes.
			final int attrLength = readInt(index + 2);
			index += 6 + attrLength;
		}
		return index;
	}

	/**
	 * Create new ClassFileInfo instance based on class file byte array.
	 *
	 * @param buffer
	 *		Class file byte array
	 */
	public ClassFileInfo(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}

	/**
	 * Create new ClassFileInfo instance based on class file byte array.
	 *
	 * @param buffer
	 *		Class file byte array to start parsing
	 * @param offset
	 *		Offset of class file byte array
	 * @param length
	 *		Length of class file within the byte array
	 */
	private ClassFileInfo(byte[] buffer, int offset, int length) {
		this.classFile = buffer;
		this.startIndex = offset;
		this.endIndex = offset + length;
	}

	@Override
	public ClassFileInfo clone() {
		try {
			// The flag is set on this instance before copying, so both the original and the clone
			// carry it; whichever resets first drops its references to the shared items array and
			// caches instead of changing the other's data.
			cloned = true;
			return (ClassFileInfo) super.clone();
		}
		catch (CloneNotSupportedException shouldNotHappen) {
			return new ClassFileInfo(classFile, startIndex, endIndex
					- startIndex);
		}
	}

	/**
	 * Reset ClassFileInfo instance to operate on another class file.
	 * <p>
	 * If the ClassFileInfo instance was cloned the internal state shared with
	 * the clone is cleared out first.
	 *
	 * @param buffer
	 * 		Class file byte array
	 * @return ClassFileInfo instance that has been reset
	 */
	ClassFileInfo reset(byte[] buffer) {
		return reset(buffer, 0, buffer.length);
	}

	/**
	 * Reset ClassFileInfo instance to operate on another class file.
	 * <p>
	 * If the ClassFileInfo instance was cloned the internal state shared with
	 * the clone is cleared out first.
	 *
	 * @param buffer
	 *		Class file byte array
	 * @param off
	 *		Offset
	 * @param len
	 *		Length
	 * @return ClassFileInfo instance that has been reset
	 */
	private ClassFileInfo reset(byte[] buffer, int off, int len) {
		// A clone shares the items array, string cache and member lists with its original, so they
		// are dropped before reuse rather than overwritten in place.
		if (cloned) {
			resetClone();
		}
		this.classFile = buffer;
		this.startIndex = off;
		this.endIndex = off + len;

		// Zeroing the lazy indices forces the next access to parse the new buffer; items is kept
		// on purpose so it can be reused.
		this.constantPoolCount = 0;
		this.accessFlagsIndex = 0;
		this.fieldsIndex = 0;
		this.methodsIndex = 0;
		this.classAttributesIndex = 0;

		this.stringConstants = null;

		this.firstFieldInfo = null;
		this.firstMethodInfo = null;
		return this;
	}

	private void resetClone() {
		this.classFile = null;
		this.items = null;

		this.stringConstants = null;

		this.firstFieldInfo = null;
		this.firstMethodInfo = null;

		this.cloned = false;

		if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
			testResetClone();
		}
	}

	/**
	 * Self-test check that every non-static reference field was nulled; a new object field not
	 * cleared in resetClone() is reported here.
	 */
	private void testResetClone() {
		final Field[] fields = getClass().getDeclaredFields();
		for (final Field field : fields) {
			if (!Modifier.isStatic(field.getModifiers()) &&
					!field.getType().isPrimitive()) {
				try {
					field.setAccessible(true);
					Object value = field.get(this);
					if (value != null) {
						BuiltInSelfTest.REFLECTION.fail("reset of clone " +
								ClassFileInfo.class.getSimpleName() +
								" failed; field '" + field +
								"' was not cleared");
					}
				}
				catch (Throwable t) {
					BuiltInSelfTest.RECOMPILER.fail(t);
				}
			}
		}
	}

	/**
	 * Returns class file major version as found in class file byte array.
	 *
	 * @return The class file major version (i.e. 0x32 for Java 6)
	 */
	public int getMajorVersion() {
		// Skips the 4-byte magic and 2-byte minor version.
		return readShort(startIndex + 6);
	}

	/**
	 * Runs at most once per class file; a nonzero constantPoolCount marks the pool as already
	 * indexed.
	 */
	private void loadConstantPool() {
		if (constantPoolCount > 0) {
			return;
		}
		try {
			int[] newItems = items;
			final byte[] newBuffer = classFile;
			int index = startIndex + 8;
			final int count = readShort(index);
			this.constantPoolCount = count;
			// The items array is reused across reset() calls and only grows; a smaller pool leaves
			// stale entries beyond constantPoolCount, which isValidConstantPoolItem keeps out of
			// reach.
			if (newItems == null || count > newItems.length) {
				this.items = newItems = new int[count];
			}
			index += 2;
			int size;
			// Pool index 0 is never used in a class file, so parsing starts at item 1 and items[0]
			// stays unset.
			for (int item = 1; item < count; item++) {
				// Each entry records the offset just past the tag byte, so the tag itself sits at
				// items[n] - 1 and the payload starts at items[n].
				newItems[item] = index + 1;
				switch (newBuffer[index]) {
				case CONSTANT_Utf8:
					size = 3 + readShort(index + 1);
					break;
				case CONSTANT_Integer:
				case CONSTANT_Float:
				case CONSTANT_Fieldref:
				case CONSTANT_Methodref:
				case CONSTANT_InterfaceMethodref:
				case CONSTANT_NameAndType:
				case CONSTANT_InvokeDynamic:
				case 17: // CONSTANT_Dynamic
					size = 5;
					break;
				case CONSTANT_Long:
				case CONSTANT_Double:
					size = 9;
					// Long and Double constants occupy two pool slots, so the slot after one is
					// marked -1 and skipped; without this every later item index would be off by
					// one.
					newItems[++item] = -1;
					break;
				case CONSTANT_MethodHandle:
					size = 4;
					break;
				case CONSTANT_Class:
				case CONSTANT_String:
					size = 3;
					break;
				default:
					size = 3;
					break;
				}
				index += size;
			}
			// The byte right after the last pool entry is the access_flags field, so the pool walk
			// is the only way to locate it.
			this.accessFlagsIndex = index;
			return;
		}
		catch (Exception exception) {
			ClassFormatError cfe = new ClassFormatError(exception.toString());
			cfe.initCause(exception);
			throw cfe;
		}
	}

	int readShort(int index) {
		final byte[] file = classFile;
		return ((file[index] & 0xFF) << 8) | (file[index + 1] & 0xFF);
	}

	private int readInt(int index) {
		final byte[] file = this.classFile;
		return ByteUtils.intValue(file, index);
	}

	/**
	 * Returns class file byte array. The class file byte array returned is
	 * actually the complete byte array passed to the constructor or set via
	 * reset() and not a copy of the actual start-to-end index bytes. Any
	 * changes made to the returned byte array will directly change the behavior
	 * of the ClassFileInfo class. Most likely this method should be used if the
	 * start index is zero and the end index is the length of the byte array.
	 *
	 * @return The internal class file byte array
	 */
	public byte[] getBytes() {
		return classFile;
	}

	/**
	 * Returns class file byte array trimmed to the start and end index. If the
	 * start index is zero and the end index is the length of the byte array the
	 * internal class file byte array is returned. Otherwise a new copy of the
	 * requested class byte data will be returned.
	 *
	 * @return The class file byte array trimmed to start and end index
	 */
	public byte[] getBytesTrimmed() {
		// Returns the shared array without copying only when it spans exactly one class file.
		if (startIndex == 0 && endIndex == classFile.length) {
			return classFile;
		}
		return Arrays.copyOfRange(classFile, startIndex, endIndex);
	}

	/**
	 * Returns the start index of the raw byte class file array in the current
	 * class file byte array.
	 *
	 * @return The start index
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Returns the end index of the raw byte class file array in the current
	 * class file byte array.
	 *
	 * @return The end index
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Returns the length of the raw byte class file array in the current class
	 * file byte array. This method is essentially an alias for
	 * getEndIndex()-getStartIndex().
	 *
	 * @return The length
	 */
	public int getLength() {
		return endIndex - startIndex;
	}

	/**
	 * Returns the index of the Java class file magic header; 0xCAFEBABE.
	 *
	 * @return The magic header index
	 */
	public int getMagicIndex() {
		return startIndex;
	}

	/**
	 * Returns the number of items in the Java class file constant pool.
	 *
	 * @return The number of items in the constant pool
	 */
	public int getConstantPoolCount() {
		final int count = this.constantPoolCount;
		if (count > 0) {
			return count;
		}
		loadConstantPool();
		return this.constantPoolCount;
	}

	private boolean isValidConstantPoolItem(int constantPoolItem) {
		if (constantPoolItem > 0) {
			return (constantPoolItem < getConstantPoolCount());
		}
		return false;
	}

	private int getConstantPoolType(int constantPoolItem) {
		if (isValidConstantPoolItem(constantPoolItem)) {
			final int index = items[constantPoolItem];
			// A value of -1 marks the unusable second slot of a Long or Double, so it reports
			// INVALID_VALUE instead of reading a tag.
			if (index > 0) {
				return classFile[index - 1];
			}
		}
		return INVALID_VALUE;
	}

	private String getUTF8Constant(int constantPoolItem) {
		if (getConstantPoolType(constantPoolItem) != CONSTANT_Utf8) {
			return null;
		}
		String constant = getStringConstant(constantPoolItem);
		if (constant != null) {
			return constant;
		}
		final int nameIndex = items[constantPoolItem];
		constant = new String(classFile, nameIndex + 2, readShort(nameIndex));
		stringConstants[constantPoolItem] = constant;
		return constant;
	}

	private String getStringConstant(int constantPoolItem) {
		final String[] constants = stringConstants;
		if (constants != null) {
			String constant = constants[constantPoolItem];
			if (constant != null) {
				return constant;
			}
		}
		else {
			// The cache is sized from constantPoolCount, so the pool must already be loaded; every
			// caller checks the pool type first, which forces that load.
			stringConstants = new String[constantPoolCount];
		}
		return null;
	}

	private String getClassConstant(int constantPoolItem) {
		if (getConstantPoolType(constantPoolItem) != CONSTANT_Class) {
			return null;
		}
		String constant = getStringConstant(constantPoolItem);
		if (constant != null) {
			return constant;
		}
		int utf8Item = readShort(items[constantPoolItem]);
		constant = getUTF8Constant(utf8Item);
		stringConstants[constantPoolItem] = constant;
		return constant;
	}

	public String getMethodrefClass(int methodRefItem) {
		int type = getConstantPoolType(methodRefItem);
		if (type != CONSTANT_Methodref &&
				type != CONSTANT_InterfaceMethodref) {
			return null;
		}
		return getClassConstant(readShort(items[methodRefItem]));
	}

	public String getMethodrefName(int methodRefItem) {
		int type = getConstantPoolType(methodRefItem);
		if (type != CONSTANT_Methodref &&
				type != CONSTANT_InterfaceMethodref) {
			return null;
		}
		final int nameTypeIndex = readShort(items[methodRefItem] + 2);
		// The NameAndType entry holds the name index first and the descriptor index 2 bytes later.
		return getUTF8Constant(readShort(items[nameTypeIndex]));
	}

	public String getMethodrefDescriptor(int methodRefItem) {
		int type = getConstantPoolType(methodRefItem);
		if (type != CONSTANT_Methodref &&
				type != CONSTANT_InterfaceMethodref) {
			return null;
		}
		final int nameTypeIndex = readShort(items[methodRefItem] + 2);
		return getUTF8Constant(readShort(items[nameTypeIndex] + 2));
	}

	private boolean isUTF8Constant(int constantPoolItem, String value,
	      boolean exactMatch) {
		if (getConstantPoolType(constantPoolItem) != CONSTANT_Utf8) {
			return false;
		}
		int index = items[constantPoolItem];
		final int utf8Length = readShort(index);
		final int valueLength = value.length();
		// With exactMatch false this is a prefix test: the constant may be longer than the value.
		if (utf8Length < valueLength) {
			return false;
		}
		if (exactMatch && utf8Length != valueLength) {
			return false;
		}
		index += 2;
		for (int nextChar = 0; nextChar < valueLength; nextChar++) {
			// Compares raw class file bytes with chars one to one, which only matches when both
			// sides are plain ASCII.
			if (classFile[index + nextChar] != value.charAt(nextChar)) {
				return false;
			}
		}
		return true;
	}

	private boolean isClassConstant(int constantPoolItem, String value,
	      boolean exactMatch) {
		if (getConstantPoolType(constantPoolItem) == CONSTANT_Class) {
			return isUTF8Constant(readShort(items[constantPoolItem]), value,
					exactMatch);
		}
		return false;
	}

	private boolean isClassConstant(int constantPoolItem, Class clazz) {
		if (getConstantPoolType(constantPoolItem) != CONSTANT_Class) {
			return false;
		}
		final int utf8PoolItem = readShort(items[constantPoolItem]);
		if (getConstantPoolType(utf8PoolItem) != CONSTANT_Utf8) {
			return false;
		}
		final String dotName = clazz.getName();
		int index = items[utf8PoolItem];
		final int utf8Length = readShort(index);
		if (utf8Length != dotName.length()) {
			return false;
		}
		index += 2;
		for (int nextChar = 0; nextChar < utf8Length; nextChar++) {
			final byte thisChar = classFile[index + nextChar];
			// A class constant stores the internal form with '/' while Class.getName() uses '.',
			// so a '/' byte matches a '.' char; no array is copied for the conversion.
			if (thisChar != dotName.charAt(nextChar) &&
					(thisChar != '/' || (dotName.charAt(nextChar) != '.'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the access flags field in the class file.
	 *
	 * @return The index of the access flags field
	 */
	public int getAccessFlagsIndex() {
		final int flags = accessFlagsIndex;
		if (flags > 0) {
			return flags;
		}
		loadConstantPool();
		return accessFlagsIndex;
	}

	/**
	 * Returns the access flags for the class file.
	 *
	 * @return The access flags
	 */
	public int getAccessFlags() {
		return readShort(getAccessFlagsIndex());
	}

	/**
	 * Returns the access modifier flags for the class file, returning the
	 * standard logical AND (0xC1D) of the access flags. Note that some class
	 * files may have the access flags set differently depending on if they are
	 * an inner or outer class. If the class file contains an InnerClasses
	 * attribute the access flags for this attribute are used instead. This is
	 * particularly important to detect inner members.
	 *
	 * @return The access modifier flags
	 */
	public int getModifiers() {
		int flags = getAccessFlags();
		int index = getClassAttributesIndex();
		final int attrCount = readShort(index);
		index += 2;
		for (int attr = 0; attr < attrCount; attr++) {
			// Only the InnerClasses attribute is inspected; the class's own entry there carries
			// the modifiers declared in source, such as private or static, which the top-level
			// flags cannot hold.
			if (isUTF8Constant(readShort(index), "InnerClasses", true)) {
				final int classCount = readShort(index + 6);
				int classIndex = index + 8;
				final String thisClassName = getName();
				for (int cls = 0; cls < classCount; cls++) {
					if (isClassConstant(readShort(classIndex), thisClassName,
							true)) {
						// Inner class entries are 8 bytes each: inner class, outer class, name and
						// inner access flags, the last at offset 6.
						flags = readShort(classIndex + 6);
						break;
					}
					classIndex += 8;
				}
				break;
			}
			final int attrLength = readInt(index + 2);
			index += 6 + attrLength;
		}
		// Mask 0xC1D keeps public, private, protected, static, final, interface, abstract and
		// synthetic-free bits; ACC_SUPER (0x20) is dropped so it matches Class.getModifiers().
		return flags & 0xC1D;
	}

	private boolean isModifiers(int modifiers) {
		return getModifiers() == (modifiers & 0xC1D);
	}

	/**
	 * Returns true of the class file has the interface flag set.
	 *
	 * @return The interface flag
	 */
	public boolean isInterface() {
		return (getAccessFlags() & 0x200) != 0;
	}

	/**
	 * Returns the name of the class file, or null if the name cannot be found.
	 *
	 * @return The name of the class file
	 */
	public String getName() {
		int nameItem = readShort(getAccessFlagsIndex() + 2);
		return getClassConstant(nameItem);
	}

	/**
	 * Returns true if the class file has no name.
	 *
	 * @return True if the class file has no name
	 */
	public boolean hasNoName() {
		return getName() ==  null;
	}

	private boolean isName(Class clazz) {
		final int thisClassItem = readShort(getAccessFlagsIndex() + 2);
		return isClassConstant(thisClassItem, clazz);
	}

	/**
	 * Returns the fully qualified superclass name for the class file. Returns
	 * null if the class file is an interface, or if the superclass name cannot
	 * be found.
	 *
	 * @return The qualified superclass name, or null if not set or an interface
	 */
	public String getSuperclass() {
		final int superClassItem = readShort(getAccessFlagsIndex() + 4);
		if (superClassItem == 0 || isInterface()) {
			return null;
		}
		return getClassConstant(superClassItem);
	}

	private boolean isSuperclass(Class superclass) {
		final int superClassItem = readShort(getAccessFlagsIndex() + 4);
		if (superClassItem == 0 || isInterface()) {
			return (superclass == null);
		}
		return isClassConstant(superClassItem, superclass);
	}

	/**
	 * Returns the count of the number of interfaces implemented by the class
	 * file. If the result is zero the interface list can be safely skipped.
	 *
	 * @return The interface count
	 */
	public int getInterfaceCount() {
		int index = getAccessFlagsIndex();
		index += 6;
		return readShort(index);
	}

	/**
	 * Returns the qualified implemented interface name for the class file. In
	 * the returned array null indicates that an interface name was not able to
	 * be resolved from the Java constant pool.
	 *
	 * @return Array of fully qualified interface names
	 */
	public String[] getInterfaces() {
		int index = getAccessFlagsIndex();
		index += 6;
		final int interfaceCount = readShort(index);
		final String[] ifaces = new String[interfaceCount];
		index += 2;
		for (int iface = 0; iface < interfaceCount; iface++) {
			ifaces[iface] = getClassConstant(readShort(index + iface * 2));
		}
		return ifaces;
	}

	private boolean hasInterfaces(Class[] classes) {
		if (getInterfaceCount() != classes.length) {
			return false;
		}
		final String[] interfaces = getInterfaces();
		for (int i = 0; i < classes.length; i++) {
			final String slashName = classes[i].getName().replace('.', '/');
			if (!slashName.equals(interfaces[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the number of fields in the class file, including
	 * compiler-generated fields.
	 *
	 * @return The number of fields in the class file
	 */
	public int getFieldCount() {
		int index = getFieldsIndex();
		return readShort(index);
	}

	/**
	 * Returns the field information for the class file. Compiler-generated
	 * fields are included. The field information is read lazily and is
	 * cached afterwards. Each field instance is linked to the next field and
	 * the first field instance is returned allowing standard linked iteration
	 * over all fields.
	 *
	 * @return The first field information directly from the class file
	 */
	public MemberInfo getFieldInfo() {
		MemberInfo firstField = firstFieldInfo;
		if (firstField != null) {
			return firstField;
		}
		int index = getFieldsIndex();
		final int fieldCount = readShort(index);
		index += 2;
		MemberInfo lastField = null;
		for (int field = 0; field < fieldCount; field++) {
			MemberInfo nextInfo = new MemberInfo(
					getUTF8Constant(readShort(index + 2)),
					getUTF8Constant(readShort(index + 4)));
			if (firstField == null) {
				firstField = nextInfo;
			}
			else {
				lastField.setNextMember(nextInfo);
			}
			lastField = nextInfo;
			index = skipAttributes(index + 6);
		}
		firstFieldInfo = firstField;
		return firstField;
	}

	/**
	 * Returns all field information for the class file. Compiler-generated
	 * fields are included. As with {@link #getFieldInfo()} the field
	 * information is read lazily and cached.
	 *
	 * @return array containing all fields directly from the class file
	 */
	public MemberInfo[] getFields() {
		return MemberInfo.toArray(getFieldInfo(), getFieldCount());
	}

	private int getMemberIndex(String name, String desc, int index) {
		final int count = readShort(index);
		index += 2;
		for (int member = 0; member < count; member++) {
			final int nameIndex = readShort(index + 2);
			final int descIndex = readShort(index + 4);
			if (isUTF8Constant(nameIndex, name, true) &&
					isUTF8Constant(descIndex, desc, true)) {
				return index;
			}
			index = skipAttributes(index + 6);
		}
		return INVALID_VALUE;
	}

	private int getFieldAccessFlags(MemberInfo info) {
		int index = getFieldsIndex();
		final int fieldCount = readShort(index);
		index += 2;
		for (int field = 0; field < fieldCount; field++) {
			if (info.equals(getUTF8Constant(readShort(index + 2)),
					getUTF8Constant(readShort(index + 4)))) {
				return readShort(index);
			}
			index = skipAttributes(index + 6);
		}
		return INVALID_VALUE;
	}

	private int getFieldModifiers(MemberInfo info) {
		int flags = getFieldAccessFlags(info);
		if (flags == INVALID_VALUE) {
			return flags;
		}
		return flags & 0xDF;
	}

	private boolean isFieldModifiersMatch(MemberInfo info, int modifiers) {
		return (getFieldModifiers(info) == (modifiers & 0xDF));
	}

	/**
	 * Returns the number of methods in the class file, including
	 * compiler-generated methods.
	 *
	 * @return The number of methods in the class file
	 */
	public int getMethodCount() {
		int index = getMethodsIndex();
		return readShort(index);
	}

	/**
	 * Returns the method information for the class file. Compiler-generated
	 * methods are included. The method information is read lazily and is
	 * cached afterwards. Each method instance is linked to the next method and
	 * the first method instance is returned allowing standard linked iteration
	 * over all methods
	 *
	 * @return The first method information directly from the class file
	 */
	public MemberInfo getMethodInfo() {
		MemberInfo firstMethod = this.firstMethodInfo;
		if (firstMethod != null) {
			return firstMethod;
		}
		int index = getMethodsIndex();
		final int methodCount = readShort(index);
		index += 2;
		MemberInfo lastMethod = null;
		for (int method = 0; method < methodCount; method++) {
			MemberInfo nextInfo = new MemberInfo(
					getUTF8Constant(readShort(index + 2)),
					getUTF8Constant(readShort(index + 4)));
			if (firstMethod == null) {
				firstMethod = nextInfo;
			}
			else {
				lastMethod.setNextMember(nextInfo);
			}
			lastMethod = nextInfo;
			index = skipAttributes(index + 6);
		}
		this.firstMethodInfo = firstMethod;
		return firstMethod;
	}

	private int getMethodIndex(String name, String desc) {
		return getMemberIndex(name, desc, getMethodsIndex());
	}

	/**
	 * Returns true if the class file contains a method with the specified name
	 * and descriptor.
	 *
	 * @param name
	 *		Method name
	 * @param desc
	 *		Method descriptor (e.g. ()V)
	 * @return True if the method exists
	 */
	public boolean hasMethod(String name, String desc) {
		// A found index is always past the header, so any positive value means the method exists
		// and -1 means it does not.
		return getMethodIndex(name, desc) > 0;
	}

	@SuppressWarnings("SameParameterValue")
	private int getMethodAttributeIndex(String methodName, String methodDesc,
	      String attrName) {
		int index = getMethodIndex(methodName, methodDesc);
		if (index > 0) {
			return getAttributeIndex(index + 6, attrName);
		}
		return INVALID_VALUE;
	}

	@SuppressWarnings("SameParameterValue")
    boolean hasStackMapTableAttribute(String methodName, String methodDesc) {
		return getStackMapTableAttributeIndex(methodName, methodDesc) > 0;
	}

	private int getStackMapTableAttributeIndex(String methodName,
	      String methodDesc) {
		final int codeAttrIndex = getMethodAttributeIndex(methodName,
				methodDesc, "Code");
		if (codeAttrIndex > 0) {
			// Inside Code: 6-byte header, max_stack and max_locals (4), then a 4-byte code_length
			// at offset 10, so the code starts at offset 14.
			final int codeLength = readInt(codeAttrIndex + 10);
			final int exceptionIndex = codeAttrIndex + 14 + codeLength;
			final int exceptionLength = readShort(exceptionIndex);
			// Exception table entries are 8 bytes each; the Code attribute's own attributes follow
			// them.
			final int attributesIndex = exceptionIndex + 2 + exceptionLength * 8;
			return getAttributeIndex(attributesIndex, "StackMapTable");
		}
		return INVALID_VALUE;
	}

	/**
	 * Returns the index in the class file of the line number attribute for the
	 * specified method name and descriptor, or -1 if the attribute could not be
	 * found.
	 *
	 * @param methodName
	 *		Method name
	 * @param methodDesc
	 *		Method descriptor (e.g. ()V)
	 * @return The index of the attribute in the class file
	 */
    int getLineNumberAttributeIndex(String methodName,
	      String methodDesc) {
		final int codeAttrIndex = getMethodAttributeIndex(methodName,
				methodDesc, "Code");
		if (codeAttrIndex > 0) {
			final int codeLength = readInt(codeAttrIndex + 10);
			final int exceptionIndex = codeAttrIndex + 14 + codeLength;
			final int exceptionLength = readShort(exceptionIndex);
			final int attributesIndex = exceptionIndex + 2 + exceptionLength * 8;
			return getAttributeIndex(attributesIndex, "LineNumberTable");
		}
		return INVALID_VALUE;
	}

	@SuppressWarnings("SameParameterValue")
    private int getAttributeIndex(int index, String attrName) {
		final int attrCount = readShort(index);
		index += 2;
		for (int attr = 0; attr < attrCount; attr++) {
			if (isUTF8Constant(readShort(index), attrName, true)) {
				return index;
			}
			final int attrLength = readInt(index + 2);
			index += 6 + attrLength;
		}
		return INVALID_VALUE;
	}


	private int getMethodAccessFlags(MemberInfo info) {
		int index = getMethodsIndex();
		final int methodCount = readShort(index);
		index += 2;
		for (int method = 0; method < methodCount; method++) {
			if (info.equals(getUTF8Constant(readShort(index + 2)),
					getUTF8Constant(readShort(index + 4)))) {
				return readShort(index);
			}
			index = skipAttributes(index + 6);
		}
		return INVALID_VALUE;
	}

	/**
	 * Returns the number of locals required by the specified method. Returns -1
	 * if the method does not exist or if the Code attribute is not set.
	 *
	 * @param methodName
	 *		Method name
	 * @param methodDesc
	 *		Method descriptor (e.g. ()V)
	 * @return The maximum number of locals or -1
	 */
	public int getMaxLocals(String methodName, String methodDesc) {
		final int codeAttrIndex = getMethodAttributeIndex(methodName,
				methodDesc, "Code");
		if (codeAttrIndex > 0) {
			// max_locals sits after the 6-byte attribute header and 2-byte max_stack.
			return readShort(codeAttrIndex + 8);
		}
		return INVALID_VALUE;
	}

	private int getMethodModifiers(MemberInfo info) {
		int flags = getMethodAccessFlags(info);
		if (flags == INVALID_VALUE) {
			return flags;
		}
		// Ignore ACC_BRIDGE (0x0040) and ACC_VARARGS (0x0080)
		return flags & (info.getName().equals("<init>") ? 0x7 : 0xD3F);
	}

	private boolean isMethodModifiersMatch(MemberInfo info, int modifiers) {
		// Ignore ACC_BRIDGE (0x0040) and ACC_VARARGS (0x0080)
		int infoModifiersMask = info.getName().equals("<init>") ? 0x7 : 0xD3F;
		return (getMethodModifiers(info) == (modifiers & infoModifiersMask));
	}
}
