/*
 * Wraps one SQL injection rule, reading its settings once at construction (taint sources, vendor,
 * protect and log modes, and which attempt outcomes it covers) so later checks read plain fields.
 * logEvent builds a rule execution event with the caller's extensions and taint details, then
 * hands it to the event service together with the limiter's verdict. Equality and hash code depend
 * only on the wrapped rule, so wrappers of equal rules collide as duplicates in sets and maps.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrVendor;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSqlRuleWrapper {
    private final ArmrSql rule;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    /**
     * Derived from the rule's data inputs; the same set is used to filter taint details in logged
     * events.
     */
    private final EnumSet<TaintSource> taintSources;
    private final ArmrVendor vendor;
    private final boolean isFailedAttempt;
    private final boolean isProtect;
    private final boolean isSuccessfulAttempt;
    private final boolean shouldLog;
    private final boolean shouldPermitQueryProvided;

	public ArmrSqlRuleWrapper(ArmrSql rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.vendor = rule.getVendor();
        ArmrSqlInjectionType sqlInjectionType = rule.getSqlInjectionType();
        // Each of these flags is true only when the rule says ArmrBoolean.TRUE; any other value
        // counts as false.
        this.isFailedAttempt = sqlInjectionType.onFailedAttempt() == ArmrBoolean.TRUE;
        this.isProtect = ArmrRuleReader.isProtect(rule);
        this.isSuccessfulAttempt = sqlInjectionType.onSuccessfulAttempt() == ArmrBoolean.TRUE;
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.shouldPermitQueryProvided = sqlInjectionType.shouldPermitQueryProvided() == ArmrBoolean.TRUE;
	}

	public ArmrSql getRule() {
		return rule;
	}

	void logEvent(String customMessage, ArmrRuleEventExtensionContainer cefExtensions, TaintData[] taintData) {
		// Rules that do not log return before any event is built, so extension and taint
		// processing cost nothing for them.
		if (!shouldLog) {
			return;
		}
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, customMessage);
        // Caller-supplied extensions are added first, then the taint extensions limited to this
        // rule's taint sources.
        cefExtensions.addExtensions(event);
        ArmrTaintedRuleEventExtensions.buildEventExtensions(taintData, taintSources).addExtensions(event);
        // The limiter's verdict is passed along instead of dropping the event here, leaving the
        // event service to decide what happens above the limit.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
	}

	public EnumSet<TaintSource> getTaintSources() {
		return taintSources;
	}

	public ArmrVendor getVendor() {
		return vendor;
	}

    public boolean isProtect() {
        return isProtect;
    }

	public boolean isFailedAttempt() {
		return isFailedAttempt;
	}

	public boolean isSuccessfulAttempt() {
		return isSuccessfulAttempt;
	}

    public boolean shouldPermitQueryProvided() {
        return shouldPermitQueryProvided;
    }

    /**
     * Matches equals, which compares only the rule, so equal wrappers always share a hash code.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ArmrSqlRuleWrapper)) {
            return false;
        }
        ArmrSqlRuleWrapper otherRuleWrapper = (ArmrSqlRuleWrapper) other;
        // The cached flags all derive from the rule, so comparing the rule alone is enough.
        return ObjectsUtils.equals(rule, otherRuleWrapper.rule);
    }

}
