/*
 * Holds one method frame's local variables and operand stack as two parallel slot arrays, one for
 * references and one for 32-bit primitives, plus a typed return or raised-exception record. The
 * static save and restore helpers address raw array slots directly. The JavaFrame overrides take
 * variable, operand or parameter numbers and translate them through indexToSlot, findOperandSlot
 * and paramToSlot before reading or writing. A long or double fills two adjacent primitive slots
 * with a ValueInfo.LONG marker in both reference slots, and saveLong records this in flag bits so
 * later lookups walk past such pairs. The return fields double as scratch state for inferVariable,
 * inferType and inference, which must be called in that order.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;
import renlera.java.JavaException;
import renlera.java.JavaFrame;
import renlera.java.JavaReference;

import valvirel.core.recompiler.asm.ValueInfo;

/**
 * Slots 0 to vars-1 hold local variables and the remaining slots hold the operand stack, with
 * operand 0 in the last slot. vars is the low byte of infoBits, so at most 255 variable slots can
 * be described.
 */
public final class FrameImpl extends JavaFrame {
	/**
	 * Flag bits sit above the low byte of infoBits that holds the variable-slot count. Here the
	 * two THIS flags are read only by the this-accessors and come from the value passed to
	 * allocFrame, while saveLong sets the two 2_SLOT flags.
	 */
	public static final int HAS_THIS_REF_VARIABLE = 0x0100;
	public static final int HAS_THIS_REF_OPERAND = 0x0200;
	public static final int HAS_2_SLOT_VARIABLE = 0x0400;
	public static final int HAS_2_SLOT_OPERAND = 0x0800;

	/**
	 * Shared empty arrays for frames with no slots; with length zero, every translated lookup in
	 * them resolves to no slot.
	 */
	private static final Object[] ZERO_REFERENCES = new Object[0];

	private static final int[] ZERO_PRIMITIVES = new int[0];

	/**
	 * The low byte is the number of variable slots and the higher bits are the HAS_ flags; a char
	 * holds the 16 bits these need.
	 */
	private char infoBits;

	/**
	 * Parallel arrays of equal length. A slot's reference entry holds an object, a ValueInfo
	 * marker or null, and its primitive entry holds an int or one 32-bit half of a long.
	 */
	private Object[] referenceValues;
	private int[] primitiveValues;

	/**
	 * Holds a ValueInfo tag naming the type of a primitive or void return, a returned object, a
	 * raised Throwable, or during type inference the value under test.
	 */
	private Object returnReference;

	/**
	 * Holds a returned primitive value or its raw bits, an ordinal of ValueInfo.OBJECT or ERROR
	 * that tells an object return from a raised exception, or the inference counter.
	 */
	private long returnPrimitive;

	/**
	 * Frames are built only through allocFrame, which sizes the arrays and sets infoBits.
	 */
	private FrameImpl() {}

	/**
	 * Bitwise complement maps operand 0 to -1, operand 1 to -2 and so on, so negative frame
	 * indexes mean operands. It is its own inverse, and indexToSlot relies on that to turn such an
	 * index back into an operand number.
	 */
	public static int operandToFrameIndex(final int operandIndex) {
		return ~operandIndex;
	}

	/**
	 * Turns a variable index (non-negative) or an operand frame index (negative) into an array
	 * slot, or -1 when there is none. Variable indexes are used as slot numbers with no adjustment
	 * for two-slot values; paramToSlot does that adjustment.
	 */
	private static int indexToSlot(final FrameImpl frame,
	                               final int slots,
	                               final int index) {
		int result;
		final int infoBits = frame.infoBits;
		final int vars = infoBits & 0xff;

		search: {
			// Operands count back from the end: with 6 slots, operand 0 (index -1) is slot 5 and
			// operand 2 (index -3) is slot 3.
			if (index < 0) {
				final int slotIndex = slots + index;

				// The direct result is valid only when it stays in the operand region and no long
				// or double on the stack shifts the positions.
				if (slotIndex >= vars &&
				    (infoBits & HAS_2_SLOT_OPERAND) == 0) {
					result = slotIndex;
					break search;
				}

				// two-slot operands shift positions, so walk the operand stack
				result = findOperandSlot(frame.referenceValues,
				                         vars,
				                         operandToFrameIndex(index));
				break search;
			}

			if (index < vars) {
				result = index;
				break search;
			}

			// An index at or beyond the variable count names no slot, so callers read 0 or null
			// and store nothing.
			result = -1;
		}

		return result;
	}

	/**
	 * Walks down from the top slot, stepping two slots past each ValueInfo.LONG marker, until
	 * param operands have been passed. With 3 variables and 7 slots holding an int at 6, a long at
	 * 5 and 4 and an int at 3, param 2 steps from 6 to 5, then from 5 to 3, and returns 3. Returns
	 * -1 once the walk would enter the variable region.
	 */
	private static int findOperandSlot(final Object[] vals,
	                                   final int vars,
	                                   int param) {
		int result;
		int slot = vals.length - 1;

		search: {
			while (slot >= vars) {
				if (param == 0) {
					result = slot;
					break search;
				}

				// Both halves of a pair carry the marker, and a walk that lands on the upper one
				// clears the whole pair with a step of two.
				slot -= vals[slot] == ValueInfo.LONG ? 2 : 1;
				--param;
			}

			result = -1;
		}

		return result;
	}

	/**
	 * Maps a parameter number to a variable slot. With no two-slot variable the two numbers are
	 * equal. Otherwise it walks up from slot 0 and steps two over each LONG marker: with an int at
	 * 0, a long at 1 and 2 and an int at 3, param 2 gives slot 3. Returns -1 when the count runs
	 * past the variables, and the variable accessors read that as 0 or null.
	 */
	private static int paramToSlot(final FrameImpl frame,
	                               int param) {
		int result;
		final int infoBits = frame.infoBits;

		search: {
			if ((infoBits & HAS_2_SLOT_VARIABLE) == 0) {
				result = param;
				break search;
			}

			final int vars = infoBits & 0xff;
			final Object[] values = frame.referenceValues;

			for (int slot = 0; slot < vars; ) {
				if (param == 0) {
					result = slot;
					break search;
				}

				slot += values[slot] == ValueInfo.LONG ? 2 : 1;
				--param;
			}

			result = -1;
		}

		return result;
	}

	/**
	 * Reads an int through indexToSlot and yields 0 for an index that names no slot.
	 */
	private static int loadIntValue(final FrameImpl frame,
	                                final int index) {
		int result;
		final int[] values = frame.primitiveValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		if (slotIndex >= 0) {
			result = values[slotIndex];
		}
		else {
			result = 0;
		}

		return result;
	}

	/**
	 * A long's second half is the next slot up for a variable and the next slot down for an
	 * operand, which is where saveLong writes it. The high 32 bits come from the first slot and
	 * the low 32 bits from the second.
	 */
	private static long loadLongValue(final FrameImpl frame,
	                                  final int index) {
		long result;
		final int[] values = frame.primitiveValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		search: {
			if (slotIndex >= 0) {
				final int vars = frame.infoBits & 0xff;
				int secondIndex = slotIndex;

				if (secondIndex < vars) {
					++secondIndex;
				}
				else {
					--secondIndex;
				}

				// Both halves must lie in the same region. A variable in the last variable slot,
				// or an operand in the lowest operand slot, would pair across the boundary, so
				// such a read yields 0.
				if ((slotIndex < vars && secondIndex < vars) ||
				    (slotIndex > vars && secondIndex >= vars)) {
					result = ((long) values[slotIndex] << 32) | (values[secondIndex] & 0xffffffffL);
					break search;
				}
			}

			result = 0L;
		}

		return result;
	}

	/**
	 * Reads a reference and returns null both for an empty slot and for a slot holding a ValueInfo
	 * marker, such as the one saveLong leaves, so markers never reach callers.
	 */
	private static Object loadObjectValue(final FrameImpl frame,
	                                      final int index) {
		Object result;
		final Object[] values = frame.referenceValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		search: {
			if (slotIndex >= 0) {
				final Object value = values[slotIndex];

				if (value != null &&
				    (value.getClass() != ValueInfo.TYPE)) {
					result = value;
					break search;
				}
			}

			result = null;
		}

		return result;
	}

	/**
	 * Writes an int only where indexToSlot finds a slot; an index that names no slot is ignored
	 * without error.
	 */
	private static void storeIntValue(final FrameImpl frame,
	                                  final int index,
	                                  final int value) {
		final int[] values = frame.primitiveValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		if (slotIndex >= 0) {
			values[slotIndex] = value;
		}
	}

	/**
	 * Writes the high half to the found slot and the low half beside it, under the same pairing
	 * and boundary rule as loadLongValue. Unlike saveLong, it sets no LONG markers and no two-slot
	 * flags.
	 */
	private static void storeLongValue(final FrameImpl frame,
	                                   final int index,
	                                   final long value) {
		final int[] values = frame.primitiveValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		if (slotIndex >= 0) {
			final int vars = frame.infoBits & 0xff;
			int secondIndex = slotIndex;

			if (secondIndex < vars) {
				++secondIndex;
			}
			else {
				--secondIndex;
			}

			if ((slotIndex < vars && secondIndex < vars) ||
			    (slotIndex > vars && secondIndex >= vars)) {
				values[slotIndex] = (int) (value >>> 32);
				values[secondIndex] = (int) value;
			}
		}
	}

	private static void storeObjectValue(final FrameImpl frame,
	                                     final int index,
	                                     final Object value) {
		final Object[] values = frame.referenceValues;
		final int slotIndex = indexToSlot(frame, values.length, index);

		if (slotIndex >= 0) {
			// A slot carrying a LONG marker is never replaced, so the pair stays walkable by the
			// slot-search helpers.
			if (values[slotIndex] != ValueInfo.LONG) {
				values[slotIndex] = value;
			}
		}
	}

	/**
	 * Builds a one-line dump: the reference slots, the primitive slots as ints, then the return
	 * reference and the return primitive joined by a slash.
	 */
	public static String debugFrame(final FrameImpl frame) {
		final StringBuilder builder = new StringBuilder();

		builder.append("Frame{references:[");
		debugReferences(builder, frame.referenceValues);
		builder.append("],primitives:[");

		for (int i = 0; i < frame.primitiveValues.length; ++i) {
			if (i > 0) {
				builder.append(",");
			}

			builder.append(frame.primitiveValues[i]);
		}

		builder.append("],return:");
		debugReference(builder, frame.returnReference);
		builder.append("/").append(frame.returnPrimitive);

		return builder.append("}").toString();
	}

	private static void debugReferences(final StringBuilder builder,
	                                    final Object[] refs) {
		for (int i = 0; i < refs.length; ++i) {
			if (i > 0) {
				builder.append(",");
			}

			debugReference(builder, refs[i]);
		}
	}

	/**
	 * ValueInfo entries print through their own toString. Other objects print as class name and
	 * hex hash code, so their toString is not called.
	 */
	private static void debugReference(final StringBuilder builder,
	                                   final Object ref) {
		if (ref == null) {
			builder.append("null");
		}
		else if (ref instanceof ValueInfo) {
			builder.append(ref.toString());
		}
		else {
			builder.append(ref.getClass().getName());
			builder.append("@").
					append(Integer.toHexString(ref.hashCode()));
		}
	}

	@Override
	public String toString() {
		return debugFrame(this);
	}

	/**
	 * Prepares a value for storage: plain objects and null pass through, a JavaReference is
	 * unwrapped to the object it holds, and any other Reference becomes ValueInfo.SKIP, which
	 * every caller treats as "store nothing".
	 */
	private static Object toObject(final Object value) {
		final Object result;

		search: {
			if (value == null || (!(value instanceof Reference))) {
				result = value;
				break search;
			}

			if (value instanceof JavaReference) {
				result = ((JavaReference) value).toObject();
				break search;
			}

			result = ValueInfo.SKIP;
		}

		return result;
	}

	/**
	 * variableInfo packs the variable-slot count in its low byte and any HAS_THIS flags above it,
	 * and the cast to char keeps only its low 16 bits. For example, 0x0103 with 4 operand slots
	 * gives 3 variables, the this-variable flag and 7 slots.
	 */
	public static FrameImpl allocFrame(final int variableInfo,
	                                   final int operandSlots) {
		final FrameImpl frame = new FrameImpl();

		frame.infoBits = (char) variableInfo;

		final int totalSlots = (variableInfo & 0xff) + operandSlots;

		if (totalSlots > 0) {
			frame.referenceValues = new Object[totalSlots];
			frame.primitiveValues = new int[totalSlots];
		}
		else {
			frame.referenceValues = ZERO_REFERENCES;
			frame.primitiveValues = ZERO_PRIMITIVES;
		}

		return frame;
	}

	/**
	 * Drops the arrays and the return reference, so any later slot access on this frame throws
	 * NullPointerException. infoBits and returnPrimitive keep their values.
	 */
	public static void deallocFrame(final FrameImpl frame) {
		frame.referenceValues = null;
		frame.primitiveValues = null;
		frame.returnReference = null;
	}

	/**
	 * The save and restore helpers take raw array slots, not variable or operand numbers, and do
	 * no range check, so a slot outside the arrays throws ArrayIndexOutOfBoundsException. Each
	 * save helper returns the frame so calls can be chained.
	 */
	public static FrameImpl saveBoolean(final boolean value,
	                                    final FrameImpl frame,
	                                    final int slot) {
		frame.primitiveValues[slot] = (value ? 1 : 0);
		return frame;
	}

	/**
	 * Byte and short are stored sign-extended and char zero-extended into the int slot; the
	 * matching restore casts narrow them back.
	 */
	public static FrameImpl saveByte(final byte value,
	                                 final FrameImpl frame,
	                                 final int slot) {
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static FrameImpl saveChar(final char value,
	                                 final FrameImpl frame,
	                                 final int slot) {
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static FrameImpl saveShort(final short value,
	                                  final FrameImpl frame,
	                                  final int slot) {
		frame.primitiveValues[slot] = value;
		return frame;
	}

	public static FrameImpl saveInt(final int value,
	                                final FrameImpl frame,
	                                final int slot) {
		frame.primitiveValues[slot] = value;
		return frame;
	}

	/**
	 * Stores the float's raw bit pattern, so NaN payloads survive a round trip through
	 * restoreFloat.
	 */
	public static FrameImpl saveFloat(final float value,
	                                  final FrameImpl frame,
	                                  final int slot) {
		return saveInt(Float.floatToRawIntBits(value), frame, slot);
	}

	/**
	 * Writes the high 32 bits at slot and the low 32 bits at slot+1 for a variable, or at slot-1
	 * for an operand. It marks both reference slots with ValueInfo.LONG, which overwrites any
	 * reference there, and sets the matching two-slot flag so later operand and parameter lookups
	 * walk the slots instead of using direct positions.
	 */
	public static FrameImpl saveLong(final long value,
	                                 final FrameImpl frame,
	                                 int slot) {
		final int[] primValues = frame.primitiveValues;
		final Object[] objValues = frame.referenceValues;
		final ValueInfo valueInfo = ValueInfo.LONG;

		primValues[slot] = (int) (value >>> 32);
		objValues[slot] = valueInfo;

		int mask = frame.infoBits;

		// A slot below the variable count is a variable; any other slot is an operand, whose pair
		// grows downward.
		if (slot < (mask & 0xff)) {
			++slot;
			mask |= HAS_2_SLOT_VARIABLE;
		}
		else {
			--slot;
			mask |= HAS_2_SLOT_OPERAND;
		}

		frame.infoBits = (char) mask;

		primValues[slot] = (int) value;
		objValues[slot] = valueInfo;

		return frame;
	}

	public static FrameImpl saveDouble(final double value,
	                                   final FrameImpl frame,
	                                   final int slot) {
		return saveLong(Double.doubleToRawLongBits(value), frame, slot);
	}

	public static FrameImpl saveReference(final Object value,
	                                      final FrameImpl frame,
	                                      final int slot) {
		frame.referenceValues[slot] = value;
		return frame;
	}

	/**
	 * Any non-zero slot value reads as true.
	 */
	public static boolean restoreBoolean(final FrameImpl frame,
	                                     final int slot) {
		return frame.primitiveValues[slot] != 0;
	}

	public static byte restoreByte(final FrameImpl frame,
	                               final int slot) {
		return (byte) frame.primitiveValues[slot];
	}

	public static char restoreChar(final FrameImpl frame,
	                               final int slot) {
		return (char) frame.primitiveValues[slot];
	}

	public static short restoreShort(final FrameImpl frame,
	                                 final int slot) {
		return (short) frame.primitiveValues[slot];
	}

	public static float restoreFloat(final FrameImpl frame,
	                                 final int slot) {
		return Float.intBitsToFloat(restoreInt(frame, slot));
	}

	public static int restoreInt(final FrameImpl frame,
	                             final int slot) {
		return frame.primitiveValues[slot];
	}

	/**
	 * Pairs slot with the slot above it for a variable or the slot below it for an operand, as
	 * saveLong does, and rebuilds the long from its high and low halves. Unlike loadLongValue, it
	 * applies no region check.
	 */
	public static long restoreLong(final FrameImpl frame,
	                               final int slot) {
		int secondSlot = slot;

		if (slot >= (frame.infoBits & 0xff)) {
			--secondSlot;
		}
		else {
			++secondSlot;
		}

		final int[] values = frame.primitiveValues;

		return ((long) values[slot]) << 32 |
		       (values[secondSlot] & 0xffffffffL);
	}

	public static double restoreDouble(final FrameImpl frame,
	                                   final int slot) {
		return Double.longBitsToDouble(restoreLong(frame, slot));
	}

	/**
	 * Empty slots and ValueInfo markers both come back as null.
	 */
	public static Object restoreReference(final FrameImpl frame,
	                                      final int slot) {
		final Object value = frame.referenceValues[slot];

		return value == null ||
		       value.getClass() == ValueInfo.TYPE
		       ? null :
		       value;
	}

	public static String restoreString(final FrameImpl frame,
	                                   final int slot) {
		final Object value = restoreReference(frame, slot);

		return value instanceof String
		       ? (String) value :
		       null;
	}

	/**
	 * The return readers narrow returnPrimitive to the requested type without checking which
	 * ValueInfo tag returnReference holds, so reading the wrong type yields the truncated bits.
	 */
	public static boolean returnBoolean(final FrameImpl frame) {
		return frame.returnPrimitive != 0;
	}

	public static byte returnByte(final FrameImpl frame) {
		return (byte) frame.returnPrimitive;
	}

	public static char returnChar(final FrameImpl frame) {
		return (char) frame.returnPrimitive;
	}

	public static short returnShort(final FrameImpl frame) {
		return (short) frame.returnPrimitive;
	}

	public static int returnInt(final FrameImpl frame) {
		return (int) frame.returnPrimitive;
	}

	/**
	 * returnFloat(float) stores the raw float bits in the low 32 bits, so narrowing to int
	 * recovers them exactly.
	 */
	public static float returnFloat(final FrameImpl frame) {
		return Float.intBitsToFloat((int) frame.returnPrimitive);
	}

	public static long returnLong(final FrameImpl frame) {
		return frame.returnPrimitive;
	}

	public static double returnDouble(final FrameImpl frame) {
		return Double.longBitsToDouble(frame.returnPrimitive);
	}

	/**
	 * Gives the returned object, or null after a primitive or void return, because then the field
	 * holds a ValueInfo tag.
	 */
	public static Object returnReference(final FrameImpl frame) {
		final Object value = frame.returnReference;

		return value == null ||
		       value.getClass() == ValueInfo.TYPE
		       ? null :
		       value;
	}

	public static String returnString(final FrameImpl frame) {
		final Object value = returnReference(frame);

		return value instanceof String
		       ? (String) value :
		       null;
	}

	/**
	 * A Throwable counts as raised only when returnPrimitive holds the ERROR ordinal. A Throwable
	 * passed to returnObject is stored with the OBJECT ordinal, so it counts as a normal return
	 * and this yields null.
	 */
	public static Throwable raisedException(final FrameImpl frame) {
		final Throwable result;

		search: {

			final Object value = frame.returnReference;

			if (!(value instanceof Throwable)) {
				result = null;
				break search;
			}

			result = frame.returnPrimitive == ValueInfo.ERROR.ordinal()
			         ? (Throwable) value :
			         null;
		}

		return result;
	}

	/**
	 * Reports whether a return or raise has been recorded by testing for a non-null reference or a
	 * non-zero primitive. inferVariable and inferType write the same fields, so after inference
	 * the answer reflects their state.
	 */
	public static boolean isReturned(final FrameImpl frame) {
		return frame.returnReference != null ||
		       frame.returnPrimitive != 0;
	}

	/**
	 * Starts a type inference by copying the reference in a raw slot into returnReference and
	 * resetting the counter in returnPrimitive. This overwrites any recorded return value.
	 */
	public static FrameImpl inferVariable(final FrameImpl frame,
	                                      final int slot) {
		frame.returnReference = frame.referenceValues[slot];
		frame.returnPrimitive = 0;

		return frame;
	}

	/**
	 * Tests the value under inference against one candidate type. On a match the reference is
	 * cleared, so later calls change nothing; otherwise the counter is incremented. For example,
	 * an Integer tried against String and then Number leaves the counter at 1. A null value leaves
	 * the counter at 0.
	 */
	public static FrameImpl inferType(final FrameImpl frame,
	                                  final Class type) {
		final Object ref = frame.returnReference;

		if (ref != null) {
			if (type.isAssignableFrom(ref.getClass())) {
				frame.returnReference = null;
			}
			else {
				++frame.returnPrimitive;
			}
		}

		return frame;
	}

	/**
	 * Returns the counter built by inferType: the zero-based position of the first matching type,
	 * or the number of types tried if none matched.
	 */
	public static int inference(final FrameImpl frame) {
		return (int) frame.returnPrimitive;
	}

	/**
	 * Compares the throwable's class name and then each superclass name with sought, stopping
	 * before Object. For an IllegalArgumentException it checks that class, RuntimeException,
	 * Exception and Throwable.
	 */
	public static boolean isError(final Throwable throwable,
	                              final String sought) {
		boolean result = false;

		for (Class clazz = throwable.getClass();
		     clazz != Object.class; ) {
			final String className = clazz.getName();

			if (sought.equals(className)) {
				result = true;
				break;
			}

			clazz = clazz.getSuperclass();
		}

		return result;
	}

	@Override
	public float loadFloatVariable(final int variable) {
		return Float.intBitsToFloat(loadIntVariable(variable));
	}

	/**
	 * Negative variable numbers read as 0 instead of reaching indexToSlot, where a negative index
	 * would mean an operand.
	 */
	@Override
	public int loadIntVariable(final int variable) {
		return variable >= 0 ?
		       FrameImpl.loadIntValue(this,
		                              variable) :
		       0;
	}

	@Override
	public double loadDoubleVariable(final int variable) {
		return Double.longBitsToDouble(loadLongVariable(variable));
	}

	@Override
	public long loadLongVariable(final int variable) {
		return variable >= 0 ?
		       FrameImpl.loadLongValue(this, variable) :
		       0L;
	}

	/**
	 * Wraps the stored object in a new JavaReference on each call; null stays null.
	 */
	@Override
	public Reference loadReferenceVariable(final int variable) {
		final Object value = loadObjectVariable(variable);

		return value == null ?
		       null :
		       new JavaReference(value);
	}

	@Override
	public void storeFloatVariable(final int variable,
	                               final float value) {
		storeIntVariable(variable, Float.floatToRawIntBits(value));
	}

	@Override
	public void storeIntVariable(final int variable,
	                             final int value) {
		if (variable >= 0) {
			FrameImpl.storeIntValue(this, variable, value);
		}
	}

	@Override
	public void storeDoubleVariable(final int variable,
	                                final double value) {
		storeLongVariable(variable, Double.doubleToRawLongBits(value));
	}

	@Override
	public void storeLongVariable(final int variable,
	                              final long value) {
		if (variable >= 0) {
			FrameImpl.storeLongValue(this, variable, value);
		}
	}

	@Override
	public void storeReferenceVariable(final int variable,
	                                   final Reference value) {
		storeObjectVariable(variable, value);
	}

	@Override
	public float loadFloatOperand(final int operand) {
		return Float.intBitsToFloat(loadIntOperand(operand));
	}

	/**
	 * Operand numbers are complemented into negative frame indexes so that indexToSlot counts them
	 * from the top of the stack. A negative operand number reads as 0.
	 */
	@Override
	public int loadIntOperand(final int operand) {
		return operand >= 0 ?
		       FrameImpl.loadIntValue(this, operandToFrameIndex(operand)) :
		       0;
	}

	@Override
	public double loadDoubleOperand(final int operand) {
		return Double.longBitsToDouble(loadLongOperand(operand));
	}

	@Override
	public long loadLongOperand(final int operand) {
		return operand >= 0 ?
		       FrameImpl.loadLongValue(this,
		                               operandToFrameIndex(operand)) :
		       0L;
	}

	@Override
	public Reference loadReferenceOperand(final int operand) {
		final Object value = loadObjectOperand(operand);

		return value == null ?
		       null :
		       new JavaReference(value);
	}

	@Override
	public void storeFloatOperand(final int operand,
	                              final float value) {
		storeIntOperand(operand, Float.floatToRawIntBits(value));
	}

	@Override
	public void storeIntOperand(final int operand,
	                            final int value) {
		if (operand >= 0) {
			FrameImpl.storeIntValue(this,
			                        operandToFrameIndex(operand),
			                        value);
		}
	}

	@Override
	public void storeDoubleOperand(final int operand,
	                               final double value) {
		storeLongOperand(operand, Double.doubleToRawLongBits(value));
	}

	@Override
	public void storeLongOperand(final int operand,
	                             final long value) {
		if (operand >= 0) {
			FrameImpl.storeLongValue(this,
			                         operandToFrameIndex(operand), value);
		}
	}

	@Override
	public void storeReferenceOperand(final int operand,
	                                  final Reference value) {
		storeObjectOperand(operand, value);
	}

	@Override
	public boolean isReturned() {
		return FrameImpl.isReturned(this);
	}

	/**
	 * Each return method sets returnReference to a ValueInfo tag naming the type and sets
	 * returnPrimitive to the value or its raw bits. Void stores the VOID ordinal as its value.
	 */
	@Override
	public void returnVoid() {
		returnReference = ValueInfo.VOID;
		returnPrimitive = ValueInfo.VOID.ordinal();
	}

	@Override
	public void returnBoolean(final boolean value) {
		returnReference = ValueInfo.BOOLEAN;
		returnPrimitive = (value ? 1 : 0);
	}

	@Override
	public void returnByte(final byte value) {
		returnReference = ValueInfo.BYTE;
		returnPrimitive = value;
	}

	@Override
	public void returnChar(final char value) {
		returnReference = ValueInfo.CHAR;
		returnPrimitive = value;
	}

	@Override
	public void returnShort(final short value) {
		returnReference = ValueInfo.SHORT;
		returnPrimitive = value;
	}

	@Override
	public void returnInt(final int value) {
		returnReference = ValueInfo.INT;
		returnPrimitive = value;
	}

	@Override
	public void returnFloat(final float value) {
		returnReference = ValueInfo.FLOAT;
		returnPrimitive = Float.floatToRawIntBits(value);
	}

	@Override
	public void returnLong(final long value) {
		returnReference = ValueInfo.LONG;
		returnPrimitive = value;
	}

	@Override
	public void returnDouble(final double value) {
		returnReference = ValueInfo.DOUBLE;
		returnPrimitive = Double.doubleToRawLongBits(value);
	}

	/**
	 * Goes through returnObject, so a JavaReference is unwrapped and any other Reference kind
	 * leaves the return state untouched.
	 */
	@Override
	public void returnReference(final Reference value) {
		returnObject(value);
	}

	/**
	 * Only a JavaException carries a Throwable to record; any other ArmrException is ignored and
	 * the frame keeps its state.
	 */
	@Override
	public void raiseException(final ArmrException exp) {

		if (exp instanceof JavaException) {
			final Throwable throwable = ((JavaException) exp).toThrowable();

			raiseException(throwable);
		}
	}

	@Override
	public boolean loadBooleanVariable(final int variable) {
		return loadIntVariable(variable) != 0;
	}

	@Override
	public byte loadByteVariable(final int variable) {
		return (byte) loadIntVariable(variable);
	}

	@Override
	public short loadShortVariable(final int variable) {
		return (short) loadIntVariable(variable);
	}

	@Override
	public char loadCharVariable(final int variable) {
		return (char) loadIntVariable(variable);
	}

	@Override
	public Object loadObjectVariable(final int variable) {
		return variable >= 0 ?
		       FrameImpl.loadObjectValue(this, variable) :
		       null;
	}

	@Override
	public String loadStringVariable(final int variable) {
		final Object value = loadObjectVariable(variable);

		return value instanceof String
		       ? (String) value :
		       null;
	}

	@Override
	public void storeBooleanVariable(final int variable,
	                                 final boolean value) {
		storeIntVariable(variable, (value ? 1 : 0));
	}

	@Override
	public void storeByteVariable(final int variable,
	                              final byte value) {
		storeIntVariable(variable, value);
	}

	@Override
	public void storeShortVariable(final int variable,
	                               final short value) {
		storeIntVariable(variable, value);
	}

	@Override
	public void storeCharVariable(final int variable,
	                              final char value) {
		storeIntVariable(variable, value);
	}

	/**
	 * Skips negative variable numbers and values that toObject turns into SKIP, then stores
	 * through storeObjectValue, which also refuses to overwrite a long pair.
	 */
	@Override
	public void storeObjectVariable(final int variable,
	                                final Object value) {
		if (variable >= 0) {
			final Object object = toObject(value);

			if (object != ValueInfo.SKIP) {
				FrameImpl.storeObjectValue(this, variable, object);
			}
		}
	}

	@Override
	public void storeStringVariable(final int variable,
	                                final String value) {
		storeObjectVariable(variable, value);
	}

	@Override
	public boolean loadBooleanOperand(final int operand) {
		return loadIntOperand(operand) != 0;
	}

	@Override
	public byte loadByteOperand(final int operand) {
		return (byte) loadIntOperand(operand);
	}

	@Override
	public short loadShortOperand(final int operand) {
		return (short) loadIntOperand(operand);
	}

	@Override
	public char loadCharOperand(final int operand) {
		return (char) loadIntOperand(operand);
	}

	@Override
	public Object loadObjectOperand(final int operand) {
		return operand >= 0 ?
		       FrameImpl.loadObjectValue(this,
		                                 operandToFrameIndex(operand)) :
		       null;
	}

	@Override
	public String loadStringOperand(final int operand) {
		final Object value = loadObjectOperand(operand);

		return value instanceof String
		       ? (String) value :
		       null;
	}

	@Override
	public void storeBooleanOperand(final int operand,
	                                final boolean value) {
		storeIntOperand(operand, (value ? 1 : 0));
	}

	@Override
	public void storeByteOperand(final int operand,
	                             final byte value) {
		storeIntOperand(operand, value);
	}

	@Override
	public void storeShortOperand(final int operand,
	                              final short value) {
		storeIntOperand(operand, value);
	}

	@Override
	public void storeCharOperand(final int operand,
	                             final char value) {
		storeIntOperand(operand, value);
	}

	@Override
	public void storeObjectOperand(final int operand,
	                               final Object value) {
		if (operand >= 0) {
			final Object object = toObject(value);

			if (object != ValueInfo.SKIP) {
				FrameImpl.storeObjectValue(this,
				                           operandToFrameIndex(operand),
				                           object);
			}
		}
	}

	@Override
	public void storeStringOperand(final int operand,
	                               final String value) {
		storeObjectOperand(operand, value);
	}

	/**
	 * Stores the unwrapped object with the OBJECT ordinal, which raisedException uses to tell a
	 * returned Throwable from a raised one. A Reference other than JavaReference changes nothing.
	 */
	@Override
	public void returnObject(final Object value) {
		final Object object = toObject(value);

		if (object != ValueInfo.SKIP) {
			returnReference = object;
			returnPrimitive = ValueInfo.OBJECT.ordinal();
		}
	}

	@Override
	public void returnString(final String value) {
		returnObject(value);
	}

	/**
	 * Records cause with the ERROR ordinal; a null cause is ignored, so an earlier return stays in
	 * place.
	 */
	@Override
	public void raiseException(final Throwable cause) {

		if (cause != null) {
			returnReference = cause;
			returnPrimitive = ValueInfo.ERROR.ordinal();
		}
	}

	/**
	 * Variable 0 is read only when the info given to allocFrame carried HAS_THIS_REF_VARIABLE;
	 * otherwise the result is null.
	 */
	@Override
	public Object loadThisVariable() {
		Object result;

		search: {
			if ((infoBits & HAS_THIS_REF_VARIABLE) != 0) {
				result = FrameImpl.loadObjectValue(this, 0);
				break search;
			}

			result = null;
		}

		return result;
	}

	/**
	 * Reads operand 0, the top of the stack, only when the HAS_THIS_REF_OPERAND flag is set.
	 */
	@Override
	public Object loadThisOperand() {
		Object result;

		search: {
			if ((infoBits & HAS_THIS_REF_OPERAND) != 0) {
				result = FrameImpl.loadObjectValue(this,
				                                   operandToFrameIndex(0));
				break search;
			}

			result = null;
		}

		return result;
	}

	/**
	 * Without the flag the write is dropped and the top of the stack is left untouched.
	 */
	@Override
	public void storeThisOperand(final Object value) {
		if ((infoBits & HAS_THIS_REF_OPERAND) != 0) {
			storeObjectOperand(0, value);
		}
	}

	/**
	 * Parameter accessors translate the parameter number with paramToSlot and then go through the
	 * variable accessors, so a parameter past the last variable reads as 0, false or null.
	 */
	@Override
	public boolean loadBooleanParam(final int param) {
		return loadBooleanVariable(paramToSlot(this, param));
	}

	@Override
	public byte loadByteParam(final int param) {
		return loadByteVariable(paramToSlot(this, param));
	}

	@Override
	public short loadShortParam(final int param) {
		return loadShortVariable(paramToSlot(this, param));
	}

	@Override
	public char loadCharParam(final int param) {
		return loadCharVariable(paramToSlot(this, param));
	}

	@Override
	public float loadFloatParam(final int param) {
		return loadFloatVariable(paramToSlot(this, param));
	}

	@Override
	public int loadIntParam(final int param) {
		return loadIntVariable(paramToSlot(this, param));
	}

	@Override
	public double loadDoubleParam(final int param) {
		return loadDoubleVariable(paramToSlot(this, param));
	}

	@Override
	public long loadLongParam(final int param) {
		return loadLongVariable(paramToSlot(this, param));
	}

	@Override
	public Object loadObjectParam(final int param) {
		return loadObjectVariable(paramToSlot(this, param));
	}

	@Override
	public String loadStringParam(final int param) {
		return loadStringVariable(paramToSlot(this, param));
	}

	/**
	 * When paramToSlot finds no slot it returns -1, which the variable store methods ignore, so
	 * such a write is dropped.
	 */
	@Override
	public void storeBooleanParam(final int param,
	                               final boolean value) {
		storeBooleanVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeByteParam(final int param,
	                            final byte value) {
		storeByteVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeShortParam(final int param,
	                             final short value) {
		storeShortVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeCharParam(final int param,
	                            final char value) {
		storeCharVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeFloatParam(final int param,
	                             final float value) {
		storeFloatVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeIntParam(final int param,
	                           final int value) {
		storeIntVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeDoubleParam(final int param,
	                              final double value) {
		storeDoubleVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeLongParam(final int param,
	                            final long value) {
		storeLongVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeObjectParam(final int param,
	                              final Object value) {
		storeObjectVariable(paramToSlot(this, param), value);
	}

	@Override
	public void storeStringParam(final int param,
	                              final String value) {
		storeStringVariable(paramToSlot(this, param), value);
	}

}
