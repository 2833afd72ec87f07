/*
 * Snapshot of the taint sources and the rule usage report produced by the maker. commit switches
 * tainting on for exactly those sources and commits the usage report. clear switches the same
 * sources off and clears the report.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

public final class ApipRuleUsageAndTaintReport<R extends ArmrRule> {
	private final TaintSwitch taintSwitch;
	/**
	 * Holds the copy made at report creation, so sources added to the maker afterwards are never
	 * toggled here.
	 */
	private final EnumSet<TaintSource> taintSources;
	private final RuleUsageReport<R> operationReport;

	ApipRuleUsageAndTaintReport(final TaintSwitch taintSwitch, final EnumSet<TaintSource> taintSources, final RuleUsageReport<R> operationReport) {
		this.taintSwitch = taintSwitch;
		this.taintSources = taintSources;
		this.operationReport = operationReport;
	}

	public Set<TaintSource> getTaintSources() {
		return taintSources;
	}

	public RuleUsageReport<R> getRuleUsageReport() {
		return operationReport;
	}

	private void enableTaintSources() {
		taintSwitch.setTaintingEnabled(taintSources);
	}

	private void disableTaintSources() {
		taintSwitch.setTaintingDisabled(taintSources);
	}

	/**
	 * Tainting is enabled before the usage report is committed.
	 */
	public void commit() {
		enableTaintSources();
		operationReport.commit();
	}

	/**
	 * Only the sources in this snapshot are disabled; sources enabled by other reports outside
	 * this set are left as they are.
	 */
	public void clear() {
		disableTaintSources();
		operationReport.clear();
	}
}
