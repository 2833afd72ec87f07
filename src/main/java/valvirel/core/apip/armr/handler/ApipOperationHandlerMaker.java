/*
 * Builds application-facing handlers from rule specs on top of a base OperationHandlerMaker.
 * summonHandler resolves each slot of a spec to a handler, cached per rule. A rule with an API
 * filter is wrapped so that it only applies inside that API context. Tainted rules are further
 * wrapped in a TaintOperationHandler, and their taint sources are gathered into a set that
 * createReport snapshots along with the base usage report. That snapshot only reflects handlers
 * summoned before createReport is called.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.apip.armr.handler.filter.ApiContextFilters;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

public final class ApipOperationHandlerMaker<P, R extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {
	private final TaintOperationHandler.TaintStringExtractor<P> taintExtrator;
	private final OperationHandlerMaker<R, P> baseMaker;
	private final TaintSwitch taintSwitch;
	private final TaintInformationService taintInformationService;
	/**
	 * Tainted rules that were not built into handlers because an ALLOW untainted rule shared their
	 * spec.
	 */
	private final Set<R> taintSuppressedByAllow = new HashSet<>();
	/**
	 * Union of the taint sources of every tainted handler created so far; it only grows.
	 */
	private final Set<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
	/**
	 * Per-rule caches so that a rule reused across specs shares one handler. They rely on the
	 * rules' equals and hashCode.
	 */
	private final Map<R, OperationHandler<P>> untaintedOperations = new HashMap<>();
	private final Map<R, TaintOperationHandler<P>> taintedOperations = new HashMap<>();

	private ApipOperationHandlerMaker(final TaintOperationHandler.TaintStringExtractor<P> taintExtrator, final OperationHandlerMaker<R, P> baseMaker,
			final TaintSwitch taintSwitch, final TaintInformationService taintInformationService) {
		this.taintExtrator = taintExtrator;
		this.baseMaker = baseMaker;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
	}

	public ApipOperationHandlerMaker(final TaintOperationHandler.TaintStringExtractor<P> taintExtrator, final EventPayloadHandler<R, P> cefPayloadHandler,
			final ArmrRuleLimiter ruleLimiter, final ArmrRuleEventService ruleEventService, final TaintSwitch taintSwitch,
			final TaintInformationService taintInformationService) {
		// The base maker owns rule registration, event reporting and limiting; this class only
		// adds API filtering and tainting.
		this(taintExtrator, new OperationHandlerMaker<>(cefPayloadHandler, ruleLimiter, ruleEventService),
				taintSwitch, taintInformationService);
	}

	public void register(final R rule) {
		baseMaker.register(rule);
	}

	public Collection<R> getKnownRules() {
		return baseMaker.getKnownRules();
	}

	public ApipOperationHandler<P> summonHandler(final ApipHandlerSpecification<R> spec) {
		final OperationHandler<P> untaintedHandler = getUntaintedHandler(spec.untaintedRule);

		// An untainted ALLOW rule settles the check, so the tainted rule is never built. Its taint
		// sources therefore stay out of taintSources and are not enabled by a later report.
		if (spec.untaintedRule != null && spec.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW) {
			if (spec.taintedRule != null) {
				taintSuppressedByAllow.add(spec.taintedRule);
			}
			// Passing a null tainted handler makes ApipOperationHandler go straight to the
			// untainted check.
			return new ApipOperationHandler<>(untaintedHandler, null);
		}
		final TaintOperationHandler<P> taintedHandler = getTaintedHandler(spec.taintedRule);
		return new ApipOperationHandler<>(untaintedHandler, taintedHandler);
	}

	public ApipRuleUsageAndTaintReport<R> createReport() {
		// The copy keeps a report unaffected by handlers created later. Because taintSources is
		// itself an EnumSet, an empty set copies without error.
		final EnumSet<TaintSource> reportTaintSources = EnumSet.copyOf(taintSources);
		return new ApipRuleUsageAndTaintReport<>(taintSwitch, reportTaintSources, baseMaker.createReport());
	}

	public Set<TaintSource> getTaintSources() {
		// This is the live set, so it changes as more tainted handlers are created.
		return taintSources;
	}

	private final OperationHandler<P> getUntaintedHandler(final R rule) {
		if (rule == null) {
			// A null rule yields a null handler, which ApipOperationHandler treats as "no rule":
			// allowed for the untainted slot, skipped for the tainted slot.
			return null;
		}

		final OperationHandler<P> existingHandler = untaintedOperations.get(rule);
		if (existingHandler != null) {
			return existingHandler;
		}

		final OperationHandler<P> newHandler = createOperationHandler(rule);
		untaintedOperations.put(rule, newHandler);
		return newHandler;
	}

	private final TaintOperationHandler<P> getTaintedHandler(final R rule) {
		if (rule == null) {
			return null;
		}

		final TaintOperationHandler<P> existingHandler = taintedOperations.get(rule);
		if (existingHandler != null) {
			return existingHandler;
		}

		final TaintOperationHandler<P> newHandler = createTaintedHandler(rule);
		taintedOperations.put(rule, newHandler);
		return newHandler;
	}

	private TaintOperationHandler<P> createTaintedHandler(final R rule) {
		final OperationHandler<P> baseTaintedHandler = createOperationHandler(rule);
		final TaintOperationHandler<P> result = TaintOperationHandler.create(rule, baseTaintedHandler, taintExtrator, taintInformationService);
		// Records the sources this tainted handler depends on, so that committing a report can
		// switch them on.
		taintSources.addAll(result.getTaintSources());
		return result;
	}

	private OperationHandler<P> createOperationHandler(final R rule) {
		// Each call asks the base maker again; the caches above keep this to once per rule and
		// slot.
		final OperationHandler<P> baseHandler = baseMaker.summonHandler(rule);
		final ArmrApiFilter filter = rule.getApiFilter();

		if (filter == null) {
			// Without a filter, the rule applies to every request URI.
			return baseHandler;
		}

		final ApiContextFilter apiContextFilter = ApiContextFilters.forFilter(filter);
		return new ApiContextOperationHandler<>(baseHandler, apiContextFilter);
	}
}
