/*
 * Decorates another TaintStore for self-testing. Every operation is forwarded to the wrapped
 * store, and any Throwable raised there is rethrown as a TaintDebugger.testFailed error. The
 * String, StringBuilder and StringBuffer setters also read the taint back right after writing it.
 * They report a failure unless the identical array instance comes back. The three capability flags
 * are forwarded with no exception conversion.
 */
package valvirel.core.tainting;

final class TestTaintStore extends TaintStore {

	/**
	 * Store that performs every operation; fixed at construction and never replaced.
	 */
	final TaintStore taintImpl;

	TestTaintStore(TaintStore impl) {
		taintImpl = impl;
	}

	@Override
	final boolean isStoreUsingObjectHeaderTracing() {
		return taintImpl.isStoreUsingObjectHeaderTracing();
	}

	@Override
	final boolean isStringHashcodeTainted() {
		return taintImpl.isStringHashcodeTainted();
	}

	@Override
	final boolean isUsingCapacityExpansion() {
		return taintImpl.isUsingCapacityExpansion();
	}

	@Override
	final int hashCode(String string, int hashCode) {
		try {
			return taintImpl.hashCode(string, hashCode);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final boolean isTainted(String string) {
		try {
			return taintImpl.isTainted(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final boolean isTainted(StringBuilder string) {
		try {
			return taintImpl.isTainted(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final boolean isTainted(StringBuffer string) {
		try {
			return taintImpl.isTainted(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final synchronized void setTaintData(String string, TaintData[] data, boolean canTaintHashedStrings) {
		try {
			taintImpl.setTaintData(string, data, canTaintHashedStrings);
			// The read-back runs only when canTaintHashedStrings is true. It uses != rather than
			// equals, so the store must hand back the very array it was given, not an equal copy.
			if (canTaintHashedStrings)
				if (taintImpl.getTaintData(string) != data)
					TaintDebugger.testFailed("get after set does not match");
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final synchronized void setTaintData(StringBuilder string, TaintData[] data) {
		try {
			taintImpl.setTaintData(string, data);
			// Same identity check as for String, but done unconditionally for StringBuilder and
			// StringBuffer.
			if (taintImpl.getTaintData(string) != data)
				TaintDebugger.testFailed("get after set does not match");
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final synchronized void setTaintData(StringBuffer string, TaintData[] data) {
		try {
			taintImpl.setTaintData(string, data);
			if (taintImpl.getTaintData(string) != data)
				TaintDebugger.testFailed("get after set does not match");
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final TaintData[] getTaintData(String string) {
		try {
			return taintImpl.getTaintData(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final TaintData[] getTaintData(StringBuilder string) {
		try {
			return taintImpl.getTaintData(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final TaintData[] getTaintData(StringBuffer string) {
		try {
			return taintImpl.getTaintData(string);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final boolean isTainted(byte[] bytes) {
		try {
			return taintImpl.isTainted(bytes);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final TaintData[] getTaintData(byte[] bytes) {
		try {
			return taintImpl.getTaintData(bytes);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final void setTaintData(byte[] bytes, TaintData[] data) {
		// The byte and char array setters are neither synchronized nor read back; only exceptions
		// are converted.
		try {
			taintImpl.setTaintData(bytes, data);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
		// Splices length taint entries starting at from[fromStart] into the bytes' taint at
		// dataStart; argument order is passed through untouched.
		try {
			taintImpl.updateTaintData(bytes, dataStart, from, fromStart, length);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final boolean isTainted(char[] chars) {
		try {
			return taintImpl.isTainted(chars);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final TaintData[] getTaintData(char[] chars) {
		try {
			return taintImpl.getTaintData(chars);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	final void setTaintData(char[] chars, TaintData[] data) {
		try {
			taintImpl.setTaintData(chars, data);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
		try {
			taintImpl.updateTaintData(chars, dataStart, from, fromStart, length);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}
}
