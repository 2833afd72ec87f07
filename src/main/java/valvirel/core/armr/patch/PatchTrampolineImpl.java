/*
 * Connects the frame hooks of PatchTrampoline to the static methods of FrameImpl. Each hook
 * receives the frame typed as Object, casts it to FrameImpl and forwards its other arguments
 * unchanged, so any frame passed in must come from allocFrameImpl. A frame object other than
 * FrameImpl makes the cast throw ClassCastException. Running a patch goes to
 * CodeBlockTrampoline.patch, which receives the frame together with the summary value.
 */
package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

@SuppressWarnings({"OverlyCoupledClass", "SuspiciousNameCombination"})
public final class PatchTrampolineImpl extends PatchTrampoline {
	@Override
	public Object invokePatchImpl(Object obj, long summary) throws Throwable {
		// The frame and the summary are handed straight to CodeBlockTrampoline, which carries out
		// the patch for this call.
		return CodeBlockTrampoline.patch((FrameImpl)obj, summary);
	}

	@Override
	protected Object allocFrameImpl(int varInfo, int opInfo) {
		// Creates a new frame sized from varInfo and opInfo; every other hook in this class
		// expects a frame that was created here.
		return FrameImpl.allocFrame(varInfo, opInfo);
	}

	@Override
	protected Object saveBooleanImpl(boolean v, Object f, int i) {
		// Each save hook stores one value of its own type at slot i of the frame and returns
		// whatever FrameImpl returns.
		return FrameImpl.saveBoolean(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveByteImpl(byte v, Object f, int i) {
		return FrameImpl.saveByte(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveShortImpl(short v, Object f, int i) {
		return FrameImpl.saveShort(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveCharImpl(char v, Object f, int i) {
		return FrameImpl.saveChar(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveIntImpl(int v, Object f, int i) {
		return FrameImpl.saveInt(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveFloatImpl(float v, Object f, int i) {
		return FrameImpl.saveFloat(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveLongImpl(long v, Object f, int i) {
		return FrameImpl.saveLong(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveDoubleImpl(double v, Object f, int i) {
		return FrameImpl.saveDouble(v, (FrameImpl)f, i);
	}

	@Override
	protected Object saveReferenceImpl(Object v, Object f, int i) {
		return FrameImpl.saveReference(v, (FrameImpl)f, i);
	}

	@Override
	protected boolean restoreBooleanImpl(Object f, int i) {
		// Each restore hook reads slot i of the frame back as the requested type, with String
		// given its own separate variant.
		return FrameImpl.restoreBoolean((FrameImpl)f, i);
	}

	@Override
	protected byte restoreByteImpl(Object f, int i) {
		return FrameImpl.restoreByte((FrameImpl)f, i);
	}

	@Override
	protected char restoreCharImpl(Object f, int i) {
		return FrameImpl.restoreChar((FrameImpl)f, i);
	}

	@Override
	protected short restoreShortImpl(Object f, int i) {
		return FrameImpl.restoreShort((FrameImpl)f, i);
	}

	@Override
	protected int restoreIntImpl(Object f, int i) {
		return FrameImpl.restoreInt((FrameImpl)f, i);
	}

	@Override
	protected float restoreFloatImpl(Object f, int i) {
		return FrameImpl.restoreFloat((FrameImpl)f, i);
	}

	@Override
	protected long restoreLongImpl(Object f, int i) {
		return FrameImpl.restoreLong((FrameImpl)f, i);
	}

	@Override
	protected double restoreDoubleImpl(Object f, int i) {
		return FrameImpl.restoreDouble((FrameImpl)f, i);
	}

	@Override
	protected Object restoreReferenceImpl(Object f, int i) {
		return FrameImpl.restoreReference((FrameImpl)f, i);
	}

	@Override
	protected String restoreStringImpl(Object f, int i) {
		return FrameImpl.restoreString((FrameImpl)f, i);
	}

	@Override
	protected boolean returnBooleanImpl(Object f) {
		// Each return hook reads the frame's result as the requested type. isReturned is the
		// separate query that tells whether the frame holds a result.
		return FrameImpl.returnBoolean((FrameImpl)f);
	}

	@Override
	protected byte returnByteImpl(Object f) {
		return FrameImpl.returnByte((FrameImpl)f);
	}

	@Override
	protected short returnShortImpl(Object f) {
		return FrameImpl.returnShort((FrameImpl)f);
	}

	@Override
	protected char returnCharImpl(Object f) {
		return FrameImpl.returnChar((FrameImpl)f);
	}

	@Override
	protected int returnIntImpl(Object f) {
		return FrameImpl.returnInt((FrameImpl)f);
	}

	@Override
	protected float returnFloatImpl(Object f) {
		return FrameImpl.returnFloat((FrameImpl)f);
	}

	@Override
	protected long returnLongImpl(Object f) {
		return FrameImpl.returnLong((FrameImpl)f);
	}

	@Override
	protected double returnDoubleImpl(Object f) {
		return FrameImpl.returnDouble((FrameImpl)f);
	}

	@Override
	protected Object returnReferenceImpl(Object f) {
		return FrameImpl.returnReference((FrameImpl)f);
	}

	@Override
	protected String returnStringImpl(Object f) {
		return FrameImpl.returnString((FrameImpl)f);
	}

	@Override
	protected boolean isReturnedImpl(Object f) {
		return FrameImpl.isReturned((FrameImpl)f);
	}

	@Override
	protected Object inferVariableImpl(Object f, int i) {
		// The inference hooks use FrameImpl to look up a value by slot or by Class, or to get the
		// frame's int inference value.
		return FrameImpl.inferVariable((FrameImpl)f, i);
	}

	@Override
	protected Object inferTypeImpl(Object f, Class t) {
		return FrameImpl.inferType((FrameImpl)f, t);
	}

	@Override
	protected int inferenceImpl(Object f) {
		return FrameImpl.inference((FrameImpl)f);
	}

	@Override
	protected boolean isErrorImpl(Throwable t, String s) {
		// Unlike the other hooks, this one takes no frame and passes only the Throwable and the
		// string to FrameImpl.
		return FrameImpl.isError(t, s);
	}
}
