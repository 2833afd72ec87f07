/*
 * Stores sanitization rules by URI and classifies request payloads against the rule chosen for the
 * request URI. Rules are indexed in three tiers: exact paths in a map, wildcard paths in a lookup
 * table, and one global rule for rules with no paths, only a wildcard, or a path that is empty
 * once the wildcard is stripped. Each payload is matched by StringSanitizer, and the rule's ignore
 * lists, undetermined-value settings and action decide whether to log and whether to report an
 * attack. activate and deactivate send link, unlink and unload events for every stored entry.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

class SanitizationRuleStorage implements ArmrStorage<ArmrSanitization>, SimpleStorage {

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Keyed by the path with its wildcard stripped, together with where the wildcard was.
     */
    private final UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper> urisWithWildcardSanitizationRules = new UriPathWithWildcardLookupTable<>();
    private final Map<String, ArmrSanitizationRuleWrapper> uriSpecificSanitizationRules = new HashMap<>();
    /**
     * At most one global rule; setAllUrisSanitizationRule rejects a second one.
     */
    private ArmrSanitizationRuleWrapper allUrisSanitizationRuleWrapper;

    SanitizationRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    ArmrSanitizationRuleWrapper findRule(final String uri) {
        ArmrSanitizationRuleWrapper rule;

        rule = uriSpecificSanitizationRules.get(uri);
        if (rule != null) {
            return rule;
        }

        rule = urisWithWildcardSanitizationRules.match(uri);
        if (rule != null) {
            return rule;
        }

        return allUrisSanitizationRuleWrapper;
    }

    @Override
    public boolean addRule(ArmrSanitization sanitizationRule) {
        // A rule with no URI paths applies to every URI.
        ArmrObjectIterator it = sanitizationRule.getUriPaths().getObjectIterator();
        if (!ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            return setAllUrisSanitizationRule(sanitizationRule);
        }

        // Each path of the rule is registered separately. On the first duplicate the method
        // returns false, and any paths of the same rule registered earlier in the loop stay
        // registered.
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            ArmrObject uriPath = it.next();

            String uri = uriPath.toString();
            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);

            // A bare wildcard path makes the whole rule global, and the remaining paths are not
            // looked at.
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                // Just a wildcard ==> we have to sanitize all the applications
                return setAllUrisSanitizationRule(sanitizationRule);
            }

            String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);
            if ("".equals(uriDecoded)) {
                // If we remove the wildcard, we have an empty URL ==> we still sanitize all applications
                return setAllUrisSanitizationRule(sanitizationRule);
            }

            if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                // The duplicate check looks up the raw path, while the entry is stored under the
                // extracted path.
                if (uriSpecificSanitizationRules.containsKey(uri)) {
                    ruleEventService.processRuleLinkError(sanitizationRule, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                } else {
                    uriSpecificSanitizationRules.put(uriDecoded, new ArmrSanitizationRuleWrapper(sanitizationRule));
                }
            } else {
                // Any existing wildcard entry that matches the stripped path counts as a
                // duplicate, not only an identical pattern.
                if (urisWithWildcardSanitizationRules.match(uriDecoded) != null) {
                    ruleEventService.processRuleLinkError(sanitizationRule, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                }

                urisWithWildcardSanitizationRules.add(uriDecoded, uriWildcardLocation,
                        new ArmrSanitizationRuleWrapper(sanitizationRule));
            }
        }
        return true;
    }

    /**
     * Shared by the three global-rule cases; a second global rule fires a link error and is not
     * stored.
     */
    private boolean setAllUrisSanitizationRule(ArmrSanitization rule) {
        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleLinkError(rule, "Rule duplicate, attempt to add second Sanitization rule");
            return false;
        }
        allUrisSanitizationRuleWrapper = new ArmrSanitizationRuleWrapper(rule);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return urisWithWildcardSanitizationRules.isEmpty() && uriSpecificSanitizationRules.isEmpty()
                && allUrisSanitizationRuleWrapper == null;
    }

    @Override
    public void activate() {
        for (ArmrSanitizationRuleWrapper ruleWrapper : urisWithWildcardSanitizationRules.getAllValues()) {
            ruleEventService.processRuleLink(ruleWrapper.getRule());
        }

        for (ArmrSanitizationRuleWrapper ruleWrapper : uriSpecificSanitizationRules.values()) {
            ruleEventService.processRuleLink(ruleWrapper.getRule());
        }

        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleLink(allUrisSanitizationRuleWrapper.getRule());
        }
    }

    @Override
    public void deactivate() {
        for (ArmrSanitizationRuleWrapper ruleWrapper : urisWithWildcardSanitizationRules.getAllValues()) {
            ruleEventService.processRuleUnlink(ruleWrapper.getRule());
            ruleEventService.processRuleUnload(ruleWrapper.getRule());
        }
        urisWithWildcardSanitizationRules.clear();

        for (ArmrSanitizationRuleWrapper ruleWrapper : uriSpecificSanitizationRules.values()) {
            ruleEventService.processRuleUnlink(ruleWrapper.getRule());
            ruleEventService.processRuleUnload(ruleWrapper.getRule());
        }
        uriSpecificSanitizationRules.clear();

        if (allUrisSanitizationRuleWrapper != null) {
            ruleEventService.processRuleUnlink(allUrisSanitizationRuleWrapper.getRule());
            ruleEventService.processRuleUnload(allUrisSanitizationRuleWrapper.getRule());
            allUrisSanitizationRuleWrapper = null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SanitizationRuleStorage)) {
            return false;
        }
        SanitizationRuleStorage otherStorage = (SanitizationRuleStorage) other;
        // Wrappers compare by their rule, so storages holding the same rules under the same paths
        // are equal.
        return ObjectsUtils.equals(urisWithWildcardSanitizationRules, otherStorage.urisWithWildcardSanitizationRules)
                && ObjectsUtils.equals(uriSpecificSanitizationRules, otherStorage.uriSpecificSanitizationRules)
                && ObjectsUtils.equals(allUrisSanitizationRuleWrapper, otherStorage.allUrisSanitizationRuleWrapper);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(urisWithWildcardSanitizationRules, uriSpecificSanitizationRules,
                allUrisSanitizationRuleWrapper);
    }

    SanitizerResult logAndSanitize(String[] payloads, LoggingDetails details, String uri) {
        // Null or empty arrays are SAFE. Blank entries are skipped, e.g. {"", "x"} checks only
        // "x", and the first ATTACK stops the loop.
        if (payloads == null || payloads.length == 0) {
            return SanitizerResult.SAFE;
        }
        for (String payload : payloads) {
            if (!StringUtils.isBlank(payload)) {
                SanitizerResult result = logAndSanitize(payload, details, uri);
                if (result == SanitizerResult.ATTACK) {
                    return SanitizerResult.ATTACK;
                }
            }
        }
        return SanitizerResult.SAFE;
    }

    SanitizerResult logAndSanitize(String payload, LoggingDetails details, String uri) {
        // A null payload is SAFE before any rule lookup, so no event is logged for it.
        if (payload == null) {
            return SanitizerResult.SAFE;
        }
        ArmrSanitizationRuleWrapper ruleWrapper = findRule(uri);
        // details is read only when a rule was found, so it must be non-null whenever the URI has
        // a rule.
        if (ruleWrapper == null || shouldIgnore(ruleWrapper, payload, details.getPlainAttributeName())) {
            return SanitizerResult.SAFE;
        }

        StringSanitizer matchedSanitizer = StringSanitizer.match(payload);

        // An undetermined payload may be logged here on its own and then go through shouldSanitize
        // like any other result.
        if (matchedSanitizer == StringSanitizer.UNDETERMINED) {
            logUndetermined(ruleWrapper, StringSanitizer.UNDETERMINED, payload, details, uri);
        }

        // In allowed or detect mode a malicious payload is logged (when the rule logs) but the
        // result stays SAFE. Otherwise it is reported as ATTACK, logged or not.
        if (shouldSanitize(matchedSanitizer, ruleWrapper)) {
            if (ruleWrapper.shouldLog()) {
                ArmrRuleEvent event = buildSanitizationRuleEvent(ruleWrapper);
                logEvent(event, matchedSanitizer, payload, details, uri);
            }

            if (!ruleWrapper.isAllowedOrDetect()) {
                return SanitizerResult.ATTACK;
            }
        }

        return SanitizerResult.SAFE;
    }

    private void logUndetermined(ArmrSanitizationRuleWrapper ruleWrapper, StringSanitizer sanitizer, String payload,
                                 LoggingDetails details, String uri) {
        // Only logs when undetermined values count as safe; when they do not, shouldSanitize
        // treats the payload as malicious and it is logged through the normal rule event instead.
        if (ruleWrapper.areUndeterminedValuesSafe() && ruleWrapper.isUndeterminedValuesLoggingOn()) {
            ArmrRuleEvent event = buildUndeterminedValueEvent(ruleWrapper);
            logEvent(event, sanitizer, payload, details, uri);
        }
    }

    private ArmrRuleEvent buildSanitizationRuleEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
        return ArmrRuleEventCreator.createRuleExecutionEvent(ruleWrapper.getRule(),
                "A payload has been classified as malicious");
    }

    private ArmrRuleEvent buildUndeterminedValueEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
        // Unlike the malicious-payload event, this one is built directly with the rule's cached
        // severity and an explicit msg extension.
        ArmrRuleEvent event = new ArmrRuleEvent(ruleWrapper.getRule(), CefEventType.EXECUTE_RULE,
                ruleWrapper.getCefSeverity());
        event.addSystemExtension("msg", "A payload could not be classified");
        return event;
    }

    private void logEvent(ArmrRuleEvent ruleEvent, StringSanitizer sanitizer, String payload,
                          LoggingDetails details, String uri) {
        // The matched sanitizer's name is the reason, and the same URI is recorded as both the
        // request URI and the internal request URI.
        ruleEvent.addSystemExtension("reason", sanitizer.name());
        ruleEvent.addSystemExtension("taintSource", TaintSource.HTTP_SERVLET.name());
        ruleEvent.addSystemExtension("httpRequestUri", uri);
        ruleEvent.addSystemExtension("internalHttpRequestUri", uri);
        ruleEvent.addSystemExtension("className", details.getCls().getName());
        ruleEvent.addSystemExtension("attribute", details.getFormattedAttributeName());
        ruleEvent.addSystemExtension("payload", payload);

        // Local address and port are added only when the current thread has a servlet request
        // event.
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            ruleEvent.addSystemExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress(event));
            ruleEvent.addSystemExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort(event));
        }

        // The event is always handed to the service, along with whether the rule is above its
        // limit for the service to act on.
        ruleEventService.processEvent(ruleEvent, ruleLimiter.isAboveLimit(ruleEvent.getArmrRule()));
    }

    /**
     * Ignoring needs an ignore section and a non-blank attribute name. It then applies if the
     * attribute is in the ignore attribute list or the payload is in the ignore payload list; an
     * empty list never matches.
     */
    private static boolean shouldIgnore(ArmrSanitizationRuleWrapper ruleWrapper, String payload, String attribute) {
        if (!ruleWrapper.hasIgnore()) {
            return false;
        }
        if (StringUtils.isBlank(attribute)) {
            return false;
        }
        // Callers pass non-null payloads, since logAndSanitize returns earlier for null.
        if (payload == null) {
            return true;
        }

        ArmrList attributes = ruleWrapper.getIgnore().getAttribute();
        if (!ArmrPrimitives.toJavaBoolean(attributes.isEmpty())) {
            if (ArmrPrimitives.toJavaBoolean(attributes.contains(ArmrPrimitives.newArmrString(attribute)))) {
                return true;
            }
        }

        ArmrList payloads = ruleWrapper.getIgnore().getPayload();
        return !ArmrPrimitives.toJavaBoolean(payloads.isEmpty())
                && ArmrPrimitives.toJavaBoolean(payloads.contains(ArmrPrimitives.newArmrString(payload)));
    }

    /**
     * UNDETERMINED is malicious only when the rule does not treat undetermined values as safe. Any
     * other sanitizer is malicious exactly when it is not marked safe.
     */
    private static boolean shouldSanitize(StringSanitizer sanitizer, ArmrSanitizationRuleWrapper ruleWrapper) {
        if (sanitizer == StringSanitizer.UNDETERMINED) {
            return !ruleWrapper.areUndeterminedValuesSafe();
        }
        return !sanitizer.isSafe();
    }

}
