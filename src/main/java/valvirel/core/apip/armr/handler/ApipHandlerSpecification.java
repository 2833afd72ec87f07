/*
 * Immutable pair holding at most one untainted rule and one tainted rule, built by folding rules
 * one at a time through withRule and later turned into a handler by the maker.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.DataInputsArmrRuleReader;

public final class ApipHandlerSpecification<R> {
	/**
	 * Package-private so the maker can read both slots; either slot may be null.
	 */
	final R untaintedRule;
	final R taintedRule;

	/**
	 * Picks the tainted or untainted slot by DataInputsArmrRuleReader.isTainted. An empty slot is
	 * always filled, and an occupied slot is replaced only when
	 * priority.hasHigerPriority(occupant, rule) is true. Otherwise previous is returned unchanged.
	 * A null previous starts a fresh spec.
	 */
	public static<R extends ArmrDataInputsRule & ArmrActionableRule> ApipHandlerSpecification<R> withRule(
			final ApipHandlerSpecification<R> previous, final R rule, final ArmrRulePriority priority) {
		if (DataInputsArmrRuleReader.isTainted(rule)) {
			if (previous == null) {
				return new ApipHandlerSpecification<>(null, rule);
			}

			if (previous.taintedRule != null && !priority.hasHigerPriority(previous.taintedRule, rule)) {
				return previous;
			}

			// A new instance keeps the other slot as it was, so earlier specs are never mutated.
			return new ApipHandlerSpecification<>(previous.untaintedRule, rule);
		} else {
			if (previous == null) {
				return new ApipHandlerSpecification<>(rule, null);
			}

			if (previous.untaintedRule != null && !priority.hasHigerPriority(previous.untaintedRule, rule)) {
				return previous;
			}

			return new ApipHandlerSpecification<>(rule, previous.taintedRule);
		}
	}

	private ApipHandlerSpecification(final R untaintedRule, final R taintedRule) {
		this.untaintedRule = untaintedRule;
		this.taintedRule = taintedRule;
	}
}
