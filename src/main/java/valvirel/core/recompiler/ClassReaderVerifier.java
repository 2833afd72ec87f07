/*
 * Parses a class file with ASM's ClassReader and rejects malformed input while it is being
 * constructed. The constructor checks the this_class and super_class indices and every constant
 * pool tag, UTF-8 entry and method descriptor. It then walks interfaces, fields, methods and class
 * attributes in file order; each step returns the offset where the next one starts, and the walk
 * must end exactly at off + len. During the walk it caches decoded strings by constant pool index,
 * records where each method's bytecode starts, and tracks the largest max_stack and max_locals.
 * The code-related methods (getMaxStack, getInstructionIndex, verifyOpcode) depend on those
 * records, so they only make sense on an instance that was constructed successfully. Failures are
 * logged at most once per instance and reported as ClassFormatError or VerifyError.
 */
package valvirel.core.recompiler;

import java.lang.annotation.AnnotationFormatError;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.bytecode.UTF8Verifier;
import valvirel.core.logging.ClassToVMLog;
import valvirel.core.logging.LogCategory;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.recompiler.asm.OpcodeLength;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * Offsets are taken relative to ASM's header field, which points at access_flags: header+2 holds
 * this_class, header+4 super_class and header+6 interfaces_count.
 */
public final class ClassReaderVerifier extends ClassReader implements AdditionalOpcodes
{
	/**
	 * Read once from a system property; when set, accept prints the stack trace of any exception
	 * thrown by the ASM parse before converting it.
	 */
	private static final boolean ASM_TRACE_ERRORS = Boolean.getBoolean("org.objectweb.asm.TraceErrors");

	/**
	 * Shared zero-length result for classes without interfaces, so no new array is allocated for
	 * them.
	 */
	private static final String[] EMPTY_INTERFACES = new String[0];

	/**
	 * The order of the checks matters: readClass is only safe after isConstantClass has confirmed
	 * the index, and verifyClassFormat relies on the string cache that verifyConstantPool fills.
	 */
	@SuppressWarnings("boxing")
	ClassReaderVerifier(final boolean isDebug, final String name, final byte[] code, final int off, final int len,
			final ClassToDisk classToDisk)
	{
		super(code, off, len);
		this.isDebug = isDebug;
		magicIndex = off;
		classfileLength = len;
		if (!isConstantClass(header + 2))
			throw formatError();
		final char[] buffer = new char[super.getMaxStringLength()];
		className = readClass(header + 2, buffer);
		// Only java/lang/Object may have a super_class index that is not a Class entry; for any
		// other class this throws.
		if (!isConstantClass(header + 4) && !className.equals("java/lang/Object"))
			throw formatError();
		superClassName = readClass(header + 4, buffer);
		// When debugging, logs a mismatch between the requested binary name (dots turned into
		// slashes) and the name stored in the file; the class is still accepted.
		if (isDebug && (name == null || !className.equals(name.replace('.', '/'))))
			ClassHeaderVerifier.logClassLoading(className, name);
		verifyConstantPool(buffer);
		verifyClassFormat(name, buffer, off + len);
	}

	private final boolean isDebug;
	// offset of the class file's magic number in the byte array
	private final int magicIndex;
	private final int classfileLength;
	// The class being read
	private final String className;
	// The super class name
	private final String superClassName;
	/**
	 * Indexed by constant pool index: it holds decoded Utf8 values and, for Class entries named by
	 * a Methodref or InterfaceMethodref, the class name. Any other slot stays null.
	 */
	private String[] stringConstants;

	private String[] interfaces;
	/**
	 * Per method, the absolute offset of the first bytecode byte; 0 means no Code attribute has
	 * been seen yet, because a real code offset is always larger than zero.
	 */
	private int[] codeIndices;

	private boolean verifyingCode;

	/**
	 * Walks the pool from index 1, since index 0 is unused in the class file format, and checks
	 * each tag against the known JVM constant kinds. Any other tag value is rejected.
	 */
	@SuppressWarnings({
			"boxing",
			"null"
	})
	private void verifyConstantPool(final char[] buffer)
	{
		final int count = getItemCount();
		stringConstants = new String[count];
		for (int cpOffset = 1; cpOffset < count; cpOffset++)
		{
			final int cpIndex = getItem(cpOffset);
			final int tag = readByte(cpIndex - 1);
			switch (tag)
			{
				// Methodref, InterfaceMethodref
				case 10:
				case 11:
					verifyMethodref(cpOffset, cpIndex, buffer);
					break;
				// Utf8
				case 1:
					verifyUtf8(cpOffset, cpIndex, buffer);
					break;
				// Long, Double take two constant pool slots
				case 5:
				case 6:
					// Skips the phantom second slot, for which getItem has no offset of its own.
					cpOffset++;
					break;
				case 3:
				case 4:
				case 7:
				case 8:
				case 9:
				case 12:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					break;
				default:
					throw formatError("invalid constant pool type '" + tag + "'");
			}
		}
	}

	/**
	 * Requires the owner class name, and the name and descriptor of the referenced NameAndType, to
	 * be readable, and the descriptor to parse as a method descriptor. A null from readClass or
	 * readUTF8 (see readUTF8Impl) becomes a format error.
	 */
	private void verifyMethodref(int cpOffset, final int cpIndex, final char[] buffer)
	{
		final String clazz = readClass(cpIndex, buffer);
		if (clazz == null)
			throw formatError();
		// Caches the owner name under the Class entry's own index, so later readClass calls on
		// that entry are served from stringConstants.
		int classCpOffset = readUnsignedShort(cpIndex);
		if (stringConstants[classCpOffset] == null)
			stringConstants[classCpOffset] = clazz;
		final int nameAndTypeCpOffset = readUnsignedShort(cpIndex + 2);
		final int nameAndTypeIndex = getItem(nameAndTypeCpOffset);
		final String name = readUTF8(nameAndTypeIndex, buffer);
		if (name == null)
			throw formatError();
		final String desc = readUTF8(nameAndTypeIndex + 2, buffer);
		if (desc == null)
			throw formatError();
		verifyDescriptor(desc);
	}

	@SuppressWarnings({
			"boxing",
	})
	private void verifyUtf8(int cpOffset, int cpIndex, final char[] buffer)
	{
		final int utf8Len = readUnsignedShort(cpIndex);
		cpIndex += 2;
		// The bytes are checked before decoding, so readUtf never has to handle malformed
		// sequences.
		if (!UTF8Verifier.verify(b, cpIndex, cpIndex + utf8Len))
			throw formatError("invalid UTF8 constant pool entry " + cpOffset);
		final String value = readUtf(cpIndex, utf8Len, buffer);
		stringConstants[cpOffset] = value;
	}

	/**
	 * Decodes utf8Len bytes of modified UTF-8 from index; the bytes have been verified already, so
	 * every sequence is one, two or three bytes long.
	 */
	private String readUtf(int index, final int utf8Len, final char[] buffer)
	{
		final int end = index + utf8Len;
		int length = 0;
		while (index < end)
		{
			// Example: bytes 0xC3 0xA9 take the two-byte branch, (0x03 << 6) + 0x29 = 0xE9. The
			// buffer from getMaxStringLength is large enough because each char uses at least one
			// byte.
			final int c = b[index++];
			if ((c & 0x80) == 0)
				buffer[length++] = (char) (c & 0x7F);
			else if ((c & 0xE0) == 0xC0)
				buffer[length++] = (char) (((c & 0x1F) << 6) + (b[index++] & 0x3F));
			else
				buffer[length++] = (char) (((c & 0xF) << 12) + ((b[index++] & 0x3F) << 6) + (b[index++] & 0x3F));
		}
		return new String(buffer, 0, length);
	}

	private boolean isConstantClass(final int offset)
	{
		return isConstant(offset, 7);
	}

	private boolean isConstantUTF8(final int offset)
	{
		return isConstant(offset, 1);
	}

	/**
	 * Tells whether the two byte index at offset names a constant pool entry with the given tag.
	 */
	private boolean isConstant(final int offset, final int tag)
	{
		// Returns false rather than throwing for index 0 or an index past the pool, so callers can
		// choose the error to report.
		final int cpOffset = readUnsignedShort(offset);
		if (cpOffset <= 0 || cpOffset >= getItemCount())
			return false;
		final int cpIndex = getItem(cpOffset);
		// the second slot of a Long or Double has no entry of its own
		return cpIndex != 0 && readByte(cpIndex - 1) == tag;
	}

	/**
	 * Checks that desc is a method descriptor: parameter field types within parentheses, then a
	 * field type or V, with nothing after it.
	 */
	private void verifyDescriptor(final String desc)
	{
		if (desc.length() == 0 || desc.charAt(0) != '(')
			throw formatError("invalid method descriptor '" + desc + "'");
		int index = 1;
		while (index < desc.length() && desc.charAt(index) != ')')
			index = fieldTypeEnd(desc, index);
		// Also reached when fieldTypeEnd returns length + 1 for a bad type, so that failure cannot
		// loop past the end of the string.
		if (index >= desc.length())
			throw formatError("invalid method descriptor '" + desc + "'");
		index++;
		// V is allowed only as the whole return type; "()VV" falls through, and 'V' makes
		// fieldTypeEnd return length + 1, so it is rejected.
		if (index == desc.length() - 1 && desc.charAt(index) == 'V')
			return;
		// An empty return type, as in "()", fails the index check; otherwise the return type must
		// end exactly at the end of the string.
		if (index >= desc.length() || fieldTypeEnd(desc, index) != desc.length())
			throw formatError("invalid method descriptor '" + desc + "'");
	}

	/**
	 * Returns the index just past the field type that starts at index, or desc.length() + 1 when
	 * there is none.
	 */
	private static int fieldTypeEnd(final String desc, int index)
	{
		while (index < desc.length() && desc.charAt(index) == '[')
			index++;
		if (index >= desc.length())
			return desc.length() + 1;
		switch (desc.charAt(index))
		{
			case 'B':
			case 'C':
			case 'D':
			case 'F':
			case 'I':
			case 'J':
			case 'S':
			case 'Z':
				return index + 1;
			case 'L':
				final int end = desc.indexOf(';', index);
				// Rejects an object type with no name, such as "L;", and one without a closing
				// semicolon, where indexOf returns -1.
				if (end <= index + 1)
					return desc.length() + 1;
				return end + 1;
			default:
				return desc.length() + 1;
		}
	}

	/**
	 * Each stage starts at the offset returned by the one before it, so a wrong attribute length
	 * shifts every later read and finally fails the end-of-file comparison.
	 */
	@SuppressWarnings({
			"null",
			"boxing"
	})
	private void verifyClassFormat(final String name, final char[] buffer, final int endOfClassIndex)
	{
		if (className == null)
			throw classFormatError("Invalid this class index in constant pool in class file "
					+ name.replace('.', '/'));
		int index = verifyInterfaces(buffer);
		index = verifyFields(index, buffer);
		index = verifyMethods(index, buffer);
		index = verifyClassAttributes(index, buffer);
		if (index != endOfClassIndex)
			throw classFormatError("??? we read past the end of the classfile");
	}

	private int verifyInterfaces(final char[] buffer)
	{
		// Sets interfaces in both branches, which getInterfaces reads later.
		int index = header + 6;
		final int interfacesCount = readUnsignedShort(index);
		if (interfacesCount == 0)
		{
			interfaces = EMPTY_INTERFACES;
			return index + 2;
		}
		interfaces = new String[interfacesCount];
		index += 2;
		for (int i = 0; i < interfacesCount; i++)
		{
			if (!isConstantClass(index))
				throw formatError();
			interfaces[i] = readClass(index, buffer);
			index += 2;
		}
		return index;
	}

	private int verifyFields(int index, final char[] buffer)
	{
		final int fieldsCount = readUnsignedShort(index);
		index += 2;
		for (int fi = 0; fi < fieldsCount; fi++)
		{
			// field_info holds access_flags, name_index and descriptor_index in two bytes each, so
			// the attributes start 6 bytes after the entry.
			final String name = readUTF8(index + 2, buffer);
			final String desc = readUTF8(index + 4, buffer);
			if (name.length() == 0 || desc.length() == 0)
				throw formatError();
			index = verifyFieldAttributes(index + 6, buffer, fi);
		}
		return index;
	}

	@SuppressWarnings("boxing")
	private int verifyFieldAttributes(int index, final char[] buffer, final int fieldIndex)
	{
		boolean hasConstantValue = false;
		boolean hasRuntimeInvisibleTypeAnnotations = false;
		boolean hasRuntimeVisibleTypeAnnotations = false;
		final int attrCount = readUnsignedShort(index);
		index += 2;
		for (int ai = 0; ai < attrCount; ai++)
		{
			// readAttributeLength throws if the attribute would run past the class file end, so
			// skipping by attrLength + 6 (two-byte name plus four-byte length) stays within the
			// bytes.
			final int attrLength = readAttributeLength(index);
			final String attrName = verifyAttributeNameIndex(index, buffer);
			if (attrName.equals("ConstantValue"))
			{
				verifyConstantValueAttribute(index, hasConstantValue);
				hasConstantValue = true;
			}
			else if (attrName.equals("RuntimeInvisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
				hasRuntimeInvisibleTypeAnnotations = true;
			}
			else if (attrName.equals("RuntimeVisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
				hasRuntimeVisibleTypeAnnotations = true;
			}
			// Attributes with other names are skipped without inspection.
			index += attrLength + 6;
		}
		return index;
	}

	@SuppressWarnings("boxing")
	private void verifyConstantValueAttribute(final int index, final boolean hasConstantValue)
	{
		checkDuplicateAttribute(hasConstantValue, "ConstantValue");
		// The ConstantValue body is a single two-byte index, so any length other than 2 is
		// rejected; the index must be nonzero and inside the pool, but its tag is not checked
		// here.
		final int attrLength = super.readInt(index + 2);
		if (attrLength != 2)
			throw classFormatError("Invalid ConstantValue field attribute length " + attrLength + " in class file "
					+ className);
		final int cpIndex = super.readUnsignedShort(index + 6);
		if (cpIndex != 0 && cpIndex < super.getItemCount())
			return;
		throw classFormatError("Bad initial value index " + cpIndex + " in ConstantValue attribute in class file "
				+ className);
	}

	private int verifyMethods(int index, final char[] buffer)
	{
		final int methodsCount = readUnsignedShort(index);
		// Sized to methods_count, so each method's index mi matches the slot later read by
		// getMaxStack, getMaxLocals and verifyOpcode.
		codeIndices = new int[methodsCount];
		index += 2;
		for (int mi = 0; mi < methodsCount; mi++)
		{
			final int accessFlags = readUnsignedShort(index);
			final String name = readUTF8(index + 2, buffer);
			final String desc = readUTF8(index + 4, buffer);
			index = verifyMethodAttributes(accessFlags, name, desc, index + 6, buffer, mi);
		}
		return index;
	}

	@SuppressWarnings("boxing")
	private int verifyMethodAttributes(final int accessFlags, final String name, final String desc, int index,
			final char[] buffer, final int methodIndex)
	{
		boolean hasExceptions = false;
		boolean hasRuntimeInvisibleTypeAnnotations = false;
		boolean hasRuntimeVisibleTypeAnnotations = false;
		boolean hasMethodParameters = false;
		final int attrCount = readUnsignedShort(index);
		index += 2;
		for (int ai = 0; ai < attrCount; ai++)
		{
			final int attrLength = readAttributeLength(index);
			final String attrName = verifyAttributeNameIndex(index, buffer);
			if (attrName.equals("Code"))
			{
				if (((accessFlags & Opcodes.ACC_ABSTRACT) != 0 || (accessFlags & Opcodes.ACC_NATIVE) != 0)
						&& !name.equals("<clinit>") && !desc.equals("()V"))
					throw formatError();
				verifyCodeAttribute(index, buffer, methodIndex, attrLength);
			}
			else if (attrName.equals("Exceptions"))
			{
				checkDuplicateAttribute(hasExceptions, attrName);
				hasExceptions = true;
			}
			else if (attrName.equals("RuntimeInvisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
				hasRuntimeInvisibleTypeAnnotations = true;
			}
			else if (attrName.equals("RuntimeVisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
				hasRuntimeVisibleTypeAnnotations = true;
			}
			else if (attrName.equals("MethodParameters"))
			{
				checkDuplicateAttribute(hasMethodParameters, attrName);
				hasMethodParameters = true;
			}
			index += attrLength + 6;
		}
		return index;
	}

	/**
	 * Largest max_stack and max_locals over every Code attribute of the class; zero when no method
	 * has code.
	 */
	private int peakMaxStack;
	private int peakMaxLocals;

	/**
	 * index is the start of a Code attribute: max_stack is at +6 and max_locals at +8, after the
	 * name index and length.
	 */
	private void checkHighestMax(final int index)
	{
		int highestMax = readUnsignedShort(index + 6);
		if (highestMax > peakMaxStack)
			peakMaxStack = highestMax;
		highestMax = readUnsignedShort(index + 8);
		if (highestMax > peakMaxLocals)
			peakMaxLocals = highestMax;
	}

	@SuppressWarnings("boxing")
	private void verifyCodeAttribute(int index, final char[] buffer, final int methodIndex, int length)
	{
		// After this, length is the absolute offset just past the Code attribute; it is both the
		// bound for code_length and the position the nested attributes must end at.
		length += index + 6;
		// The duplicate test must run before the slot is written, because the write itself marks
		// the method as having code.
		checkDuplicateAttribute(codeIndices[methodIndex] != 0, "Code");
		codeIndices[methodIndex] = index + 14;
		checkHighestMax(index);
		final int codeLength = readInt(index + 10);
		// The long arithmetic keeps a code_length near the int limit from wrapping around and
		// passing the check.
		if (codeLength < 0 || (long) index + 14 + codeLength > length)
			throw classFormatError("Truncated class file " + className);
		index += codeLength + 14;
		index = verifyExceptionTable(index);
		final int attrCount = readUnsignedShort(index);
		index += 2;
		for (int ai = 0; ai < attrCount; ai++)
		{
			final int attrLength = readAttributeLength(index);
			final String attrName = verifyAttributeNameIndex(index, buffer);
			if (attrName.equals("LineNumberTable"))
				verifyLineNumberTableAttribute(index, attrLength);
			else if (attrName.equals("LocalVariableTable"))
				verifyLocalVariableTableAttribute(index, codeLength);
			index += attrLength + 6;
		}
		if (index != length)
			throw classFormatError("Truncated class file " + className);
	}

	@SuppressWarnings({
			"null",
			"boxing"
	})
	private int verifyExceptionTable(int index)
	{
		final int exceptionTableCount = readUnsignedShort(index);
		index += 2;
		for (int ei = 0; ei < exceptionTableCount; ei++)
		{
			// Each entry is start_pc, end_pc, handler_pc and catch_type (8 bytes); only
			// catch_type, at +6, is bounded by the pool size.
			if (readUnsignedShort(index + 6) >= getItemCount())
				throw classFormatError("Catch type in exception table has bad constant type in class file "
						+ className);
			index += 8;
		}
		return index;
	}

	/**
	 * length is the declared attribute length; a table of 3 entries must declare 3 * 4 + 2 = 14
	 * bytes, the 2 being the entry count itself.
	 */
	@SuppressWarnings({
			"null",
			"boxing"
	})
	private void verifyLineNumberTableAttribute(final int index, final int length)
	{
		final int tableCount = readUnsignedShort(index + 6);
		final int tableLength = tableCount * 4 + 2;
		if (tableLength != length)
			throw classFormatError("LineNumberTable attribute has wrong length in class file " + className);
	}

	@SuppressWarnings({
			"null",
			"boxing"
	})
	private void verifyLocalVariableTableAttribute(int index, final int codeLength)
	{
		final int tableCount = readUnsignedShort(index + 6);
		index += 8;
		for (int ti = 0; ti < tableCount; ti++)
		{
			final int startPc = readUnsignedShort(index);
			final int length = readUnsignedShort(index + 2);
			// Each range must fit inside the bytecode: with codeLength 20, start_pc 15 and length
			// 6 give 21, so the attribute is rejected.
			if (startPc > codeLength || startPc + length > codeLength)
				throw classFormatError("Invalid index in LocalVariableTable in class file " + className);
			index += 10;
		}
	}

	@SuppressWarnings("boxing")
	private String verifyAttributeNameIndex(final int index, final char[] buffer)
	{
		final int cpOffset = readUnsignedShort(index);
		if (cpOffset > 0)
		{
			// getItem returns the offset after the tag byte, so subtracting 1 addresses the tag.
			final int cpIndex = getItem(cpOffset) - 1;
			// the name must refer to a CONSTANT_Utf8 entry
			if (readByte(cpIndex) == 1)
			{
				final String utf8 = readUTF8(index, buffer);
				if (utf8 != null)
					return utf8;
			}
		}
		throw classFormatError("Invalid attribute name index in class file " + className);
	}

	/**
	 * Only these four attribute names are checked for duplicates or content here; all others are
	 * stepped over by length.
	 */
	private int verifyClassAttributes(int index, final char[] buffer)
	{
		boolean hasBootstrapMethods = false;
		boolean hasInnerClasses = false;
		boolean hasRuntimeInvisibleTypeAnnotations = false;
		boolean hasRuntimeVisibleTypeAnnotations = false;
		final int attrCount = readUnsignedShort(index);
		index += 2;
		for (int ai = 0; ai < attrCount; ai++)
		{
			final int attrLength = readAttributeLength(index);
			final String attrName = verifyAttributeNameIndex(index, buffer);
			if (attrName.equals("BootstrapMethods"))
			{
				verifyBootstrapMethodsAttribute(index, buffer, hasBootstrapMethods);
				hasBootstrapMethods = true;
			}
			else if (attrName.equals("InnerClasses"))
			{
				verifyInnerClassesAttribute(index, buffer, hasInnerClasses);
				hasInnerClasses = true;
			}
			else if (attrName.equals("RuntimeInvisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
				hasRuntimeInvisibleTypeAnnotations = true;
			}
			else if (attrName.equals("RuntimeVisibleTypeAnnotations"))
			{
				checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
				hasRuntimeVisibleTypeAnnotations = true;
			}
			index += attrLength + 6;
		}
		return index;
	}

	@SuppressWarnings("boxing")
	private void verifyBootstrapMethodsAttribute(int index, final char[] buffer, final boolean hasBootstrapMethods)
	{
		checkDuplicateAttribute(hasBootstrapMethods, "BootstrapMethods");
		// Layout after the six-byte header: a count, then per method a two-byte method ref, a
		// two-byte argument count and two bytes per argument. Every index must be below the pool
		// size.
		final int bootstrapCount = readUnsignedShort(index + 6);
		index += 8;
		for (int bi = 0; bi < bootstrapCount; bi++)
		{
			if (readUnsignedShort(index) >= getItemCount())
				throw classFormatError("???? don't know which msg to yse here");
			final int argsCount = readUnsignedShort(index + 2);
			index += 4;
			for (int ai = 0; ai < argsCount; ai++)
			{
				if (readUnsignedShort(index) >= getItemCount())
					throw classFormatError("??? what aboutt his one?");
				index += 2;
			}
		}
	}

	@SuppressWarnings("boxing")
	private void verifyInnerClassesAttribute(int index, final char[] buffer, final boolean hasInnerClasses)
	{
		checkDuplicateAttribute(hasInnerClasses, "InnerClasses");
		final int classCount = readUnsignedShort(index + 6);
		index += 8;
		// Each InnerClasses entry is 8 bytes: inner_class_info, outer_class_info, inner_name and
		// access flags.
		final int endIndex = index + classCount * 8;
		for (; index < endIndex; index += 8)
		{
			if (!isConstantClass(index))
				throw formatError();
			final int outerClassInfo = readUnsignedShort(index + 2);
			// The outer class and the inner name are optional; 0 means absent, so only nonzero
			// indices are type-checked.
			if (outerClassInfo > 0)
				if (!isConstantClass(index + 2))
					throw formatError();
			final int innerNameInfo = readUnsignedShort(index + 4);
			if (innerNameInfo > 0)
				if (!isConstantUTF8(index + 4))
					throw formatError();
			final int innerClassInfo = readUnsignedShort(index);
			// Compares this inner class index with every later entry, so any repeated inner class
			// entry is rejected; the work grows with the square of the entry count.
			for (int check = index + 8; check < endIndex; check += 8)
				if (readUnsignedShort(check) == innerClassInfo)
					throw classFormatError("Duplicate entry in InnerClasses in class file " + className);
		}
	}

	private int readAttributeLength(final int index)
	{
		final int attrLength = readInt(index + 2);
		// A length of 2^31 or more reads as negative and is rejected; the long sum avoids overflow
		// when testing that the body fits within magicIndex + classfileLength.
		if (attrLength < 0 || (long) index + 6 + attrLength > (long) magicIndex + classfileLength)
			throw classFormatError("Truncated class file " + className);
		return attrLength;
	}

	private void checkDuplicateAttribute(final boolean previous, final String type)
	{
		if (previous)
			throw classFormatError("Multiple " + type + " attributes in class file " + className);
	}

	/**
	 * Any exception from ASM's own parse is logged and turned into a VerifyError while
	 * verifyingCode is set, and into a ClassFormatError otherwise.
	 */
	@Override
	public void accept(final ClassVisitor classVisitor, final Attribute[] attrs, final int flags)
	{
		try
		{
			super.accept(classVisitor, attrs, flags);
		}
		catch (final Exception e)
		{
			if (ASM_TRACE_ERRORS)
				e.printStackTrace();
			if (verifyingCode)
				throw verifyError(e);
			throw classFormatError(e);
		}
	}

	/**
	 * codeIndices points at the first bytecode byte, 8 bytes past max_stack; max_locals is at -6
	 * and code_length at -4. Valid only for methods that have a Code attribute.
	 */
	int getMaxStack(final int methodIndex)
	{
		final int codeIndex = codeIndices[methodIndex];
		return readUnsignedShort(codeIndex - 8);
	}

	int getMaxLocals(final int methodIndex)
	{
		final int codeIndex = codeIndices[methodIndex];
		return readUnsignedShort(codeIndex - 6);
	}

	/**
	 * Turns a bytecode offset within the method into an absolute offset in the class bytes.
	 */
	int getInstructionIndex(final int methodIndex, final int insnOffset)
	{
		final int codeBase = codeIndices[methodIndex];
		return codeBase + insnOffset;
	}

	public int getPeakMaxStack()
	{
		return peakMaxStack;
	}

	public int getPeakMaxLocals()
	{
		return peakMaxLocals;
	}

	/**
	 * The magic number takes four bytes, followed by minor_version and then major_version.
	 */
	public int getMinorVersion()
	{
		return readUnsignedShort(magicIndex + 4);
	}

	public int getMajorVersion()
	{
		return readUnsignedShort(magicIndex + 6);
	}

	@Override
	public String getClassName()
	{
		return className;
	}

	@Override
	public String getSuperName()
	{
		return superClassName;
	}

	/**
	 * Falls back to parsing the interface list when the field is still unset.
	 */
	@Override
	public String[] getInterfaces()
	{
		if (interfaces == null)
		{
			final int interfacesCount = readUnsignedShort(header + 6);
			if (interfacesCount == 0)
				return EMPTY_INTERFACES;
			verifyInterfaces(new char[getMaxStringLength()]);
		}
		return interfaces;
	}

	@Override
	protected Label readLabel(final int offset, @SuppressWarnings({
			"unused"
	}) final Label[] labels)
	{
		return super.readLabel(offset, labels);
	}

	/**
	 * Turns an index that runs off the byte array into a null result, which the verify methods
	 * treat as a format error.
	 */
	private String readUTF8Impl(final int index, final char[] buf)
	{
		try
		{
			return super.readUTF8(index, buf);
		}
		catch (@SuppressWarnings("unused") final ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * Returns null before the pool has been scanned or for an index outside the cache, so the
	 * callers fall back to ASM's decoding.
	 */
	private String getStringConstant(final int cpOffset)
	{
		final String[] strings = stringConstants;
		if (strings != null && cpOffset < strings.length)
			return strings[cpOffset];
		return null;
	}

	@Override
	public String readClass(final int index, final char[] charBuffer)
	{
		// uses the string cached for this constant pool entry, if any
		final int cpOffset = super.readUnsignedShort(index);
		final String cached = getStringConstant(cpOffset);
		if (cached != null)
			return cached;
		return super.readClass(index, charBuffer);
	}

	/**
	 * Unlike readClass, the fallback goes through readUTF8Impl and may return null instead of
	 * throwing.
	 */
	@Override
	public String readUTF8(final int index, final char[] buffer)
	{
		final int cpOffset = super.readUnsignedShort(index);
		final String cached = getStringConstant(cpOffset);
		if (cached != null)
			return cached;
		return readUTF8Impl(index, buffer);
	}

	/**
	 * Returns the length in bytes of the instruction at the given bytecode offset, so a caller can
	 * step through the method instruction by instruction. Length code 1 returns at once; -2 and -3
	 * stand for fixed lengths of 2 and 3; WIDE and code -4 are measured from the bytes; any other
	 * value of 0 or less is rejected.
	 */
	int verifyOpcode(final int methodIndex, final int currentOpcodeOffset)
	{
		final int opcodeIndex = codeIndices[methodIndex] + currentOpcodeOffset;
		final int realOpcode = readByte(opcodeIndex);
		int length = OpcodeLength.of(realOpcode);
		if (length == 1)
			return 1;
		if (length <= 0)
			if (length == -2 || length == -3)
				length = -length;
			else if (realOpcode == WIDE)
				length = verifyWideOpcode(realOpcode, opcodeIndex);
			else if (length == -4)
				length = verifySwitchOpcode(methodIndex, realOpcode, opcodeIndex);
			else
				throw classFormatError("???? invalid opcode??");
		final int nextOpcodeIndex = opcodeIndex + length;
		final int opcodeStart = codeIndices[methodIndex];
		// readInt(opcodeStart - 4) is code_length, so the instruction must end within the method's
		// bytecode.
		if (nextOpcodeIndex > opcodeStart + readInt(opcodeStart - 4))
			throw verifyError("(class: " + className + ") Code stops in the middle of instruction starting at offset "
					+ (opcodeIndex - codeIndices[methodIndex]));
		return length;
	}

	private int verifySwitchOpcode(final int methodIndex, final int opcode, final int opcodeIndex)
	{
		final int opcodeStart = codeIndices[methodIndex];
		final int opcodeOffset = opcodeIndex - opcodeStart;
		final long codeEnd = (long) opcodeStart + readInt(opcodeStart - 4);
		// Skips the 0 to 3 padding bytes that align the operands to a multiple of 4 from the code
		// start: an opcode at offset 5 puts the default offset at offset 8, one at offset 3 puts
		// it at 4.
		long index = opcodeIndex + 4 - (opcodeOffset & 3);
		if (opcode == Opcodes.TABLESWITCH)
		{
			final int min = readInt((int) index + 4);
			final int max = readInt((int) index + 8);
			if (min > max)
				throw verifyError("(class: " + className + ") Invalid tableswitch at offset " + opcodeOffset);
			index += 12;
			// Example: at offset 0 with low 0 and high 2, the 12 bytes of default, low and high
			// plus 3 jump offsets of 4 bytes end 28 bytes past the opcode. The long keeps high -
			// low + 1 from overflowing.
			final long len = (long) max - min + 1;
			index += 4 * len;
		}
		else if (opcode == Opcodes.LOOKUPSWITCH)
		{
			final int len = readInt((int) index + 4);
			if (len < 0)
				throw verifyError("(class: " + className + ") Invalid lookupswitch at offset " + opcodeOffset);
			index += 8;
			// Each lookupswitch pair is a four-byte match and a four-byte offset, after the
			// default offset and the pair count.
			index += 8L * len;
		}
		else
			throw classFormatError("???? what message here?");
		if (index > codeEnd)
			throw verifyError("(class: " + className + ") Code stops in the middle of instruction starting at offset "
					+ opcodeOffset);
		// The difference fits in an int because index is at most codeEnd here.
		return (int) (index - opcodeIndex);
	}

	private int verifyWideOpcode(final int opcode, final int opcodeIndex)
	{
		int nextOpcode = readByte(opcodeIndex + 1);
		int nextOpcodeLength = OpcodeLength.of(nextOpcode);
		if (nextOpcodeLength != -2 && nextOpcodeLength != -3)
			throw classFormatError("???? invalid wide opcode");
		nextOpcodeLength = -nextOpcodeLength;
		// Returns the wide form's length: with a following opcode whose length code is -2 the
		// result is 4 (wide, opcode, two-byte index), and for IINC, code -3, it is 6, adding a
		// two-byte constant.
		return nextOpcodeLength + (nextOpcode != Opcodes.IINC ? 2 : 3);
	}

	@SuppressWarnings("boxing")
	void verifyJumpInsn(final int opcode, @SuppressWarnings("unused") final Label label)
	{
		// JSR and JSR_W are rejected in class files of version 51 and later
		if (opcode == 168 || opcode == 201)
			if (getMajorVersion() >= 51)
				throw verifyError("Bad JSR instruction in class " + className);
	}

	//
	// === Error handling ===
	//

	@SuppressWarnings("boxing")
	Error classFileErrorDuringRecompiling(final boolean isDebug, final Throwable cause)
	{
		// Passes an existing ClassFormatError, VerifyError or AnnotationFormatError through
		// unchanged; any other cause is wrapped in a generic ClassFormatError, with the cause
		// attached only in debug mode.
		logBadClassFile(cause != null ? cause.getClass().getName() : "UNKNOWN", getClassName(), cause,
				"classfile error during recompilation", b, magicIndex, classfileLength);
		if (cause instanceof ClassFormatError || cause instanceof VerifyError
				|| cause instanceof AnnotationFormatError)
			return (Error) cause;
		final ClassFormatError cfe = new ClassFormatError("Error defining class"
				+ (className != null ? " " + className : ""));
		if (isDebug && cause != null)
			cfe.initCause(cause);
		return cfe;
	}

	/**
	 * Static, so it can report failures without a reader instance; a ClassFormatError cause is
	 * returned as it is and anything else, including null, is wrapped.
	 */
	@SuppressWarnings("boxing")
	static ClassFormatError classFileErrorDuringLoading(final boolean isDebug, final String className,
			final Throwable cause, final String desc, final byte[] classFile, final int off, final int len)
	{
		if (isDebug)
			ClassToVMLog.writeClassFileToLog(LogCategory.RECOMPILER,
					cause != null ? cause.getClass().getName() : "UNKNOWN", className, cause,
					desc != null ? desc : "classfile error during loading", classFile, off, len);
		Throwable effectiveCause = cause;
		if (!(cause instanceof ClassFormatError))
		{
			final ClassFormatError cfe = new ClassFormatError("Error defining class"
					+ (className != null ? " " + className : ""));
			if (isDebug && cause != null)
				cfe.initCause(cause);
			effectiveCause = cfe;
		}
		return (ClassFormatError) effectiveCause;
	}

	/**
	 * Every formatError and classFormatError variant ends in the two-argument classFormatError
	 * below, so each one logs.
	 */
	private ClassFormatError formatError()
	{
		return classFormatError("Illegal class file format in class file " + className);
	}

	private ClassFormatError formatError(final String message)
	{
		return classFormatError(message + " in class file " + className);
	}

	private ClassFormatError classFormatError(final Exception cause)
	{
		return classFormatError(cause, null);
	}

	private ClassFormatError classFormatError(final String message)
	{
		return classFormatError(null, message);
	}

	/**
	 * Throws the error it builds instead of returning it, so the calls below that write throw
	 * formatError() exit here. The message only names the class; the detail text goes to the log.
	 */
	@SuppressWarnings("boxing")
	private ClassFormatError classFormatError(final Exception cause, final String message)
	{
		logBadClassFile("ClassFormatError", className, cause, message, b, magicIndex, classfileLength);
		final ClassFormatError cfe = new ClassFormatError("Error defining class"
				+ (className != null ? " " + className : ""));
		if (isDebug && cause != null)
			cfe.initCause(cause);
		throw cfe;
	}

	private VerifyError verifyError(final Exception cause)
	{
		return verifyError(cause, null);
	}

	VerifyError verifyError(final String message)
	{
		return verifyError(null, message);
	}

	/**
	 * Uses the detail message when there is one and the class name otherwise.
	 */
	@SuppressWarnings("boxing")
	private VerifyError verifyError(final Exception cause, final String message)
	{
		logBadClassFile("VerifyError", className, cause, message, b, magicIndex, classfileLength);
		final VerifyError ve = new VerifyError(message != null ? message : className);
		if (isDebug && cause != null)
			ve.initCause(cause);
		return ve;
	}

	/**
	 * Set by the first logged failure, so one bad class file is written to the log only once even
	 * when several errors are built for it.
	 */
	private boolean isBadClassFile;

	private void logBadClassFile(final String errorType, final String className, final Throwable cause,
			final String desc, final byte[] classFile, final int off, final int len)
	{
		// The flag is set even when isDebug is false, so logging stays off for the rest of this
		// instance.
		if (isBadClassFile)
			return;
		isBadClassFile = true;
		if (isDebug)
			ClassToVMLog.writeClassFileToLog(LogCategory.RECOMPILER, errorType, className, cause, desc, classFile,
					off, len);
	}
}
