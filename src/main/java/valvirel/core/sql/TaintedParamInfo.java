/*
 * Pairs a tainted parameter string with its TaintData array; the constructor keeps the given array
 * reference, and the getter returns that same array.
 */
package valvirel.core.sql;

import valvirel.core.tainting.TaintData;

public class TaintedParamInfo {
	private final String taintedParam;
	private final TaintData[] taintData;
	
	public TaintedParamInfo(String param, TaintData[] taintData) {
		taintedParam = param;
		this.taintData = taintData;
	}

	public String getTaintedParam() {
		return taintedParam;
	}

	public TaintData[] getTaintData() {
		return taintData;
	}
}
