/*
 * Keeps at most one successful-attempt and one failed-attempt SQL injection rule. Each rule is
 * validated in addRule, and a second rule of an already held kind is rejected. A single rule may
 * cover both kinds; then both fields hold the same wrapper, and it is linked and unloaded once.
 * activate builds a SQLIBackend with one syntax verifier per resolved vendor, links the rules and
 * enables tainting for their sources, and deactivate reverses this. The log methods forward
 * detections to the rule of the matching kind and do nothing when that slot is empty.
 */
package valvirel.core.armr.sqli;

import renlera.api.sql.ArmrSql;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.TaintPattern;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.sql.DatabaseVendor;
import valvirel.core.sql.SQLIBackend;
import valvirel.core.sql.SQLSyntaxVerifier;
import valvirel.core.sql.SQLSyntaxVerifierFactory;
import valvirel.core.sql.TaintedParamInfo;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

public class SqlRuleStorage implements ArmrStorage<ArmrSql>, ComplexStorage {

	private final boolean isDebug;
	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;
	private final TaintSwitch taintSwitch;
	private final TaintInformationService taintInformationService;
	private final TextMatcherBySubstringCaseSensitive allowedSqliPayloads;
	/**
	 * Taint sources enabled by activate, remembered so that deactivate disables exactly those and
	 * then forgets them.
	 */
	private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);

	/**
	 * Built by activate and null until the first activate call.
	 */
	private SQLIBackend sqliBackend;
	/**
	 * May be the same wrapper as failedAttemptRule when one rule covers both attempt kinds.
	 */
	private ArmrSqlRuleWrapper successfulAttemptRule;
	private ArmrSqlRuleWrapper failedAttemptRule;

	public SqlRuleStorage(boolean isDebug, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, TaintSwitch taintSwitch, TaintInformationService taintInformationService, TextMatcherBySubstringCaseSensitive allowedSqliPaylods) {
		this.isDebug = isDebug;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
		this.taintSwitch = taintSwitch;
	    this.taintInformationService = taintInformationService;
		this.allowedSqliPayloads = allowedSqliPaylods;
	}

	public SQLIBackend getBackend() {
		return this.sqliBackend;
	}

	/**
	 * True when both rules share at least one attempt kind, so a rule covering both kinds clashes
	 * with any held rule.
	 */
	private static boolean hasSameInjectionType(ArmrSqlRuleWrapper rule, ArmrSqlRuleWrapper newRule) {
		return (rule.isFailedAttempt() && newRule.isFailedAttempt()) || (rule.isSuccessfulAttempt() && newRule.isSuccessfulAttempt());
	}

	/**
	 * Flags a rule that is failed-attempt only and names a vendor other than "any". For example, a
	 * failed-only rule with vendor "any" passes, and a rule that is also successful-attempt passes
	 * whatever its vendor.
	 */
	private static boolean hasIncompatibleVendor(ArmrSqlRuleWrapper newRule) {
		return !newRule.isSuccessfulAttempt() && newRule.isFailedAttempt() && !"any".equals(newRule.getVendor().getName().toString());
	}

	@Override
	public boolean addRule(ArmrSql newRule) {
		ArmrSqlRuleWrapper newRuleWrapper = new ArmrSqlRuleWrapper(newRule, this.ruleLimiter, this.ruleEventService);
		if (!isValid(newRuleWrapper)) return false;

		// Each slot is checked on its own, so a new successful-only rule is rejected when a
		// successful rule is held, even if that held rule also fills the failed slot.
		if (!areRulesCompatible(this.successfulAttemptRule, newRuleWrapper) || !areRulesCompatible(this.failedAttemptRule, newRuleWrapper)) {
			this.ruleEventService.processRuleLinkError(
				newRule,
				"Rule duplicate, duplicate failed-attempt or successful-attempt rule detected"
			);
			return false;
		}

		// These are two separate ifs rather than if/else, so a rule of both kinds fills both slots
		// with the same wrapper.
		if (newRuleWrapper.isSuccessfulAttempt()) {
			this.successfulAttemptRule = newRuleWrapper;
		}

		if (newRuleWrapper.isFailedAttempt()) {
			this.failedAttemptRule = newRuleWrapper;
		}

		return true;
	}

	/**
	 * An empty slot accepts any new rule.
	 */
	private boolean areRulesCompatible(ArmrSqlRuleWrapper oldRule, ArmrSqlRuleWrapper newRule) {
		return oldRule == null || !hasSameInjectionType(oldRule, newRule);
	}

	private boolean isValid(ArmrSqlRuleWrapper newRule) {
		if (hasIncompatibleVendor(newRule)) {
			this.ruleEventService.processRuleLinkError(
				newRule.getRule(),
				Messages.RulesValidation.vendorNotSupported(newRule.getVendor().getName())
			);
			return false;
		}

		// A permit query is refused on any rule that includes the failed-attempt kind, including
		// rules that are also successful-attempt.
		if (newRule.shouldPermitQueryProvided() && newRule.isFailedAttempt()) {
			this.ruleEventService.processRuleLinkError(
				newRule.getRule(),
				"permit paremeter is only supported in a \"successful-attempt\" injection case"
			);
			return false;
		}

		return true;
	}

	@Override
	public boolean isEmpty() {
		return (this.successfulAttemptRule == null && this.failedAttemptRule == null);
	}

	@Override
	public void deactivate() {
		// This is a reference comparison: a wrapper filling both slots is unlinked and unloaded
		// only once, and logRuleCleared skips null slots.
		if (this.successfulAttemptRule != this.failedAttemptRule) {
			logRuleCleared(this.successfulAttemptRule);
			logRuleCleared(this.failedAttemptRule);
		} else {
			logRuleCleared(this.successfulAttemptRule);
		}
		
		this.successfulAttemptRule = null;
		this.failedAttemptRule = null;
		
		// Tainting is disabled before the set is cleared, so the same sources that activate
		// enabled are switched off.
		this.taintSwitch.setTaintingDisabled(this.configuredTaintSources);
		this.configuredTaintSources.clear();
	}

	private void logRuleCleared(ArmrSqlRuleWrapper sqlRule) {
		if (sqlRule == null || sqlRule.getRule() == null) return;
		
		this.ruleEventService.processRuleUnlink(sqlRule.getRule());
		this.ruleEventService.processRuleUnload(sqlRule.getRule());
	}

	@Override
	public boolean equals(Object other) {
		// Only the held rules take part in equality, which lets ComplexStorageHolder skip swapping
		// in a storage whose rules are equal.
		if (this == other) return true;
		if (!(other instanceof SqlRuleStorage)) return false;
		SqlRuleStorage otherStorage = (SqlRuleStorage) other;
		return ObjectsUtils.equals(this.successfulAttemptRule, otherStorage.successfulAttemptRule)
			&& ObjectsUtils.equals(this.failedAttemptRule, otherStorage.failedAttemptRule);
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hash(this.successfulAttemptRule, this.failedAttemptRule);
	}

	@Override
	public boolean activate() {
		boolean result = true;
		EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> configuredVerifiers = new EnumMap<>(DatabaseVendor.class);
		
		if (this.successfulAttemptRule != null) {
			// An unrecognised vendor name yields null, so no verifier is built, but the rule is
			// still kept and linked below.
			DatabaseVendor configuredVendor = DatabaseVendor.fromParameter(this.successfulAttemptRule.getVendor().getName().toString());
			if (configuredVendor != null) {
				String[] settings = ArmrRuleReader.toStringArray(this.successfulAttemptRule.getVendor().getOptions());
				SQLSyntaxVerifier<?> configuredVerifier = SQLSyntaxVerifierFactory.getSyntaxVerifier(configuredVendor, settings, this.taintInformationService);
				
				// A known vendor without a verifier drops the successful rule and makes activate
				// return false, though the backend is still built afterwards.
				if (configuredVerifier == null) {
					this.ruleEventService.processRuleLinkError(
						this.successfulAttemptRule.getRule(), 
						Messages.Sqli.noSyntaxVerifier(configuredVendor)
					);
					this.successfulAttemptRule = null;
					result = false;
				} else {
					configuredVerifiers.put(configuredVendor, configuredVerifier);
				}
			}
			
			// the rule may have been dropped above when no syntax verifier exists
			if (this.successfulAttemptRule != null) {
				EnumSet<TaintSource> taintSources = this.successfulAttemptRule.getTaintSources();
				this.configuredTaintSources.addAll(taintSources);
				this.ruleEventService.processRuleLink(this.successfulAttemptRule.getRule());
			}
		}

		// If one wrapper filled both slots but the successful slot was cleared above, this
		// comparison becomes true and the wrapper is linked here as the failed-attempt rule.
		if (this.failedAttemptRule != null && this.failedAttemptRule != this.successfulAttemptRule) {
			EnumSet<TaintSource> taintSources = this.failedAttemptRule.getTaintSources();
			this.configuredTaintSources.addAll(taintSources);
			this.ruleEventService.processRuleLink(this.failedAttemptRule.getRule());
		}

        // The verifier map handed to the backend may be empty when no vendor resolved or no
        // verifier was found.
        this.sqliBackend = new SQLIBackend(this.isDebug, configuredVerifiers, this, this.taintInformationService, this.allowedSqliPayloads);
        this.taintSwitch.setTaintingEnabled(this.configuredTaintSources);

        return result;
	}

	private String getAttemptLogMessage(String sql, int errorCode) {
		return "Error Code: "
				+ errorCode
				+ " in "
				+ "'"
				+ TaintDataUtils.maskSensitiveInformation(sql, this.taintInformationService);
	}

	public ArmrSqlRuleWrapper getSuccessfulAttemptRule() {
		return this.successfulAttemptRule;
	}

	public ArmrSqlRuleWrapper getFailedAttemptRule() {
		return this.failedAttemptRule;
	}

	/**
	 * Extensions are supplied through a callback rather than added here: the vendor, the query and
	 * the query's taint pattern over its full length. The taint data comes from result.
	 */
	public void logSuccessfulAttemptEvent(final TaintedParamInfo result, final DatabaseVendor vendor, final String query) {
		if (this.successfulAttemptRule == null) return;

		successfulAttemptRule.logEvent(
			result.getTaintedParam(), 
			new ArmrRuleEventExtensionContainer() {
				@Override
				public void addExtensions(ArmrRuleEvent event) {
					event.addSystemExtension("databaseVendor", vendor.toString());
					event.addSystemExtension("sql", query);
					event.addSystemExtension(
						"sqlTaintPattern", 
						TaintPattern.map(
							SqlRuleStorage.this.taintInformationService.getTaintData(query), 
							StringUtils.length(query)
						)
					);
				}
			},
			result.getTaintData()
		);
	}

	/**
	 * The message, the extensions and the taint data are all derived from sql.
	 */
	public void logFailedAttemptEvent(final String sql, final int errorCode) {
		if (this.failedAttemptRule == null) return;

		failedAttemptRule.logEvent(
			getAttemptLogMessage(sql, errorCode), 
			new ArmrRuleEventExtensionContainer() {
				@Override
				public void addExtensions(ArmrRuleEvent event) {
					event.addSystemExtension("sql", sql);
					event.addSystemExtension(
						"sqlTaintPattern", 
						TaintPattern.map(
							SqlRuleStorage.this.taintInformationService.getTaintData(sql), 
							StringUtils.length(sql)
						)
					);
				}
			},
			this.taintInformationService.getTaintData(sql)
		);
	}

	/**
	 * The error is reported against the successful-attempt rule at medium severity.
	 */
	public void logUnknownDbVendor(String productName) {
		this.ruleEventService.processRuleExecutionError(
			this.successfulAttemptRule.getRule(), 
			Messages.Sqli.getUnknownDatabaseVendorLogMessage(productName), 
			CefSeverity.MEDIUM
		);
	}

}
