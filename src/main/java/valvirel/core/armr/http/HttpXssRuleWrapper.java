/*
 * Wraps one XSS HTTP rule and works out its settings once in the constructor: taint sources from
 * the rule's data inputs, whether the action is allow or detect, whether to log, and whether safe
 * injection is enabled. Safe injection is off when the rule's XSS configuration holds a policy
 * entry set to strict. logEvent builds an execution event with the mutation as payload plus taint
 * extensions, and sends it along with the rule limiter's verdict. Equality and hashing depend only
 * on the wrapped rule.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class HttpXssRuleWrapper {
	private final ArmrHttp rule;
	private final EnumSet<TaintSource> taintSources;
	private final boolean isAllowedOrDetect;
	private final boolean shouldLog;
	private final boolean isSafeInjectionEnabled;
	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;

	/**
	 * Takes the allow/detect flag and the logging flag from the rule's own action.
	 */
	HttpXssRuleWrapper(ArmrHttp rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;

		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
		this.isSafeInjectionEnabled = ! hasPolicyStrictOptionSet(rule);
	}

	/**
	 * The given action type overrides the rule's action for isAllowedOrDetect, and logging is
	 * always off, so logEvent does nothing for wrappers built this way.
	 */
	HttpXssRuleWrapper(
		ArmrHttp rule,
		ArmrActionType actionType,
		ArmrRuleLimiter ruleLimiter,
		ArmrRuleEventService ruleEventService
	) {
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;

		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(actionType);
		this.shouldLog = false;
		this.isSafeInjectionEnabled = ! hasPolicyStrictOptionSet(rule);
	}

	@Deprecated
	public ArmrHttp getRule() {
		return this.rule;
	}

	/**
	 * Taint extensions are built from the per-character taintData and limited to this rule's taint
	 * sources before the event is processed.
	 */
	public void logEvent(String mutation, TaintData[] taintData) {
		if( ! this.shouldLog) {
			return;
		}
		ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, mutation);
		event.addSystemExtension("payload", mutation);
		ArmrTaintedRuleEventExtensions.buildEventExtensions(taintData, this.taintSources)
			.addExtensions(event);
		this.ruleEventService.processEvent(event, this.ruleLimiter.isAboveLimit(rule));
	}

	public boolean isSafeInjectionEnabled() {
		return this.isSafeInjectionEnabled;
	}

	public EnumSet<TaintSource> getTaintSources() {
		return this.taintSources;
	}

	/**
	 * Consistent with equals: two wrappers of the same rule are equal even when they were built
	 * with different action types.
	 */
	@Override
	public int hashCode() {
		return this.rule.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if( ! (other instanceof HttpXssRuleWrapper)) {
			return false;
		}
		HttpXssRuleWrapper otherRuleWrapper = (HttpXssRuleWrapper)other;
		return ObjectsUtils.equals(this.rule, otherRuleWrapper.rule);
	}

	public boolean isAllowedOrDetect() {
		return this.isAllowedOrDetect;
	}

	/**
	 * Scans the configuration entries and returns true at the first entry whose name is POLICY_KEY
	 * and whose value is STRICT_KEY. Every entry is cast to ArmrNamedValue. A configuration with
	 * no such entry leaves safe injection enabled.
	 */
	private static boolean hasPolicyStrictOptionSet(ArmrHttp rule) {
		ArmrObjectIterator options = rule.getXssConfiguration().getConfigMap().getObjectIterator();
		// hasNext returns an API boolean, which must be converted before the loop can test it.
		while(ArmrPrimitives.toJavaBoolean(options.hasNext())) {
			ArmrNamedValue namedValue = (ArmrNamedValue)options.next();
			if(
				ArmrHttpConstants.POLICY_KEY.equals(namedValue.getName()) &&
				ArmrHttpConstants.STRICT_KEY.equals(namedValue.getArmrObject())
			) {
				return true;
			}
		}
		return false;
	}
}
