/*
 * Forwards every TaintStore operation to a peer store. After each set or update on a String,
 * StringBuilder or StringBuffer, it reports the change to TaintDebugger.traceUpdate. Queries, hash
 * codes and all byte and char array operations pass straight through without tracing. The peer is
 * always called before the trace, so a change is traced only after the peer returns normally. If
 * the peer throws, nothing is recorded.
 */
package valvirel.core.tainting;

public class TracingTaintStore
extends TaintStore
{
	/**
	 * Receives every call; this class keeps no state of its own beyond this reference.
	 */
	private final TaintStore peer;

	public TracingTaintStore(TaintStore peer)
	{
		this.peer = peer;
	}

	@Override
	boolean isStoreUsingObjectHeaderTracing()
	{
		return this.peer.isStoreUsingObjectHeaderTracing();
	}

	@Override
	boolean isStringHashcodeTainted()
	{
		return this.peer.isStringHashcodeTainted();
	}

	@Override
	boolean isUsingCapacityExpansion()
	{
		return this.peer.isUsingCapacityExpansion();
	}

	@Override
	boolean isTainted(String string)
	{
		return this.peer.isTainted(string);
	}

	@Override
	boolean isTainted(StringBuilder string)
	{
		return this.peer.isTainted(string);
	}

	@Override
	boolean isTainted(StringBuffer string)
	{
		return this.peer.isTainted(string);
	}

	@Override
	void setTaintData(String string, TaintData[] taintData, boolean newTaint)
	{
		// The newTaint flag is forwarded to the peer but is not part of the trace.
		this.peer.setTaintData(string, taintData, newTaint);
		TaintDebugger.traceUpdate(string, taintData);
	}

	@Override
	void setTaintData(StringBuilder string, TaintData[] taintData)
	{
		this.peer.setTaintData(string, taintData);
		TaintDebugger.traceUpdate(string, taintData);
	}

	@Override
	void updateTaintData(StringBuilder string, TaintData[] taintData, TaintData[] splice)
	{
		this.peer.updateTaintData(string, taintData, splice);
		// For an update, only the splice array is traced, not the full taintData handed to the
		// peer.
		TaintDebugger.traceUpdate(string, splice);
	}

	@Override
	void setTaintData(StringBuffer string, TaintData[] taintData)
	{
		this.peer.setTaintData(string, taintData);
		TaintDebugger.traceUpdate(string, taintData);
	}

	@Override
	void updateTaintData(StringBuffer string, TaintData[] taintData, TaintData[] splice)
	{
		this.peer.updateTaintData(string, taintData, splice);
		TaintDebugger.traceUpdate(string, splice);
	}

	@Override
	TaintData[] getTaintData(String text)
	{
		return this.peer.getTaintData(text);
	}

	@Override
	TaintData[] getTaintData(StringBuilder text)
	{
		return this.peer.getTaintData(text);
	}

	@Override
	TaintData[] getTaintData(StringBuffer text)
	{
		return this.peer.getTaintData(text);
	}

	@Override
	int hashCode(String string, int hashCode)
	{
		return this.peer.hashCode(string, hashCode);
	}

	@Override
	boolean isTainted(byte[] text)
	{
		return this.peer.isTainted(text);
	}

	@Override
	TaintData[] getTaintData(byte[] text)
	{
		return this.peer.getTaintData(text);
	}

	@Override
	void setTaintData(byte[] string, TaintData[] taintData)
	{
		// Array changes go to the peer untraced, so the trace shows only changes to String,
		// StringBuilder and StringBuffer taint.
		this.peer.setTaintData(string, taintData);
	}

	@Override
	void updateTaintData(byte[] string, int stringStart, TaintData[] splice, int spliceStart, int taintLen)
	{
		this.peer.updateTaintData(string, stringStart, splice, spliceStart, taintLen);
	}

	@Override
	boolean isTainted(char[] text)
	{
		return this.peer.isTainted(text);
	}

	@Override
	TaintData[] getTaintData(char[] text)
	{
		return this.peer.getTaintData(text);
	}

	@Override
	void setTaintData(char[] string, TaintData[] taintData)
	{
		this.peer.setTaintData(string, taintData);
	}

	@Override
	void updateTaintData(char[] string, int stringStart, TaintData[] splice, int spliceStart, int taintLen)
	{
		this.peer.updateTaintData(string, stringStart, splice, spliceStart, taintLen);
	}
}
