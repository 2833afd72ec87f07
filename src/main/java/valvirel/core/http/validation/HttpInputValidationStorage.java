/*
 * Collects HTTP input validation rules and answers whether a method, parameter, cookie or header
 * value passes them for a URI. Each rule is turned into URL targets, a validation action and
 * predicates, then added to one of four builders chosen by the rule's validation type. commit
 * turns the builders into the lookups that the validate methods read, so rules count for
 * validation only after a commit. A validate call returns the value when no handler applies or the
 * handler allows it, and null when it is denied.
 */
package valvirel.core.http.validation;

import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.http.HttpArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.logging.FieldLogHandlerFactory;
import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.lookup.field.NamedFieldLookup;
import valvirel.core.http.validation.lookup.field.NamedFieldLookupBuilder;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder.UrlTarget;
import valvirel.core.http.validation.lookup.url.UrlWildcard;
import valvirel.core.http.validation.predicate.Predicate;

public final class HttpInputValidationStorage {
    /**
     * Builders gather rules until commit, and clear replaces them, so they are not final.
     */
    private NamedFieldLookupBuilder parameterBuilder = new NamedFieldLookupBuilder();
    private NamedFieldLookupBuilder cookieBuilder = new NamedFieldLookupBuilder();
    private NamedFieldLookupBuilder headerBuilder = new NamedFieldLookupBuilder();
    private UrlBasedLookupBuilder methodBuilder = new UrlBasedLookupBuilder();
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    
    /**
     * Assigned only in commit. A validate method called before the first commit or clear finds
     * these unset.
     */
    private NamedFieldLookup parameterLookup;
    private NamedFieldLookup cookieLookup;
    private NamedFieldLookup headerLookup;
    private UrlBasedLookup methodLookup;

    public HttpInputValidationStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }
    
    public boolean addRule(ArmrHttp rule) {
        // Null means at least one URI failed to parse and a link error was already reported, so
        // the whole rule is rejected.
        List<UrlBasedLookupBuilder.UrlTarget> urlTargets = getUrlTargets(rule);
        // Predicates are built before the null checks below, so a rule that is rejected there has
        // still had its matchers turned into predicates.
        List<Predicate<String>> predicates = ArmrPredicates.getPredicates(rule.getInputValidation());
        ValidationAction ruleAction = getRuleAction(rule);
        if (urlTargets == null || ruleAction == null) {
            return false;
        }
        ArmrHttpValidationType validationType = rule.getInputValidation().getType(); 
        switch (validationType) {
        case METHOD:
            // Method rules get a single log handler with an empty extension container, shared by
            // every URL target of the rule.
            LogHandler logHandler = LogHandler.forRule(rule, ArmrRuleEventExtensionContainer.EMPTY, ruleLimiter, ruleEventService);
            PredicatesAndLogging handler = new PredicatesAndLogging(predicates, logHandler);
            for (UrlBasedLookupBuilder.UrlTarget urlTarget : urlTargets) {
                // The same handler object is registered under each URL target. A rule with three
                // URIs therefore adds three entries that all point to one handler.
                methodBuilder.add(urlTarget, ruleAction, handler);
            }
            return true;
        case PARAMETERS:
            addNamedRule(parameterBuilder, ArmrHttpValidationType.PARAMETERS, rule, urlTargets, ruleAction, predicates);
            return true;
        case COOKIES:
            addNamedRule(cookieBuilder, ArmrHttpValidationType.COOKIES, rule, urlTargets, ruleAction, predicates);
            return true;
        case HEADERS:
            addNamedRule(headerBuilder, ArmrHttpValidationType.HEADERS, rule, urlTargets, ruleAction, predicates);
            return true;
        default:
            ruleEventService.processRuleLinkError(rule, "Invalid validation type from ARMR Http rule: " + validationType);
            return false;
        }
    }
    
    /**
     * Builds each lookup from the builder's current contents. Nothing here clears the builders.
     */
    public void commit() {
        methodLookup = methodBuilder.build();
        parameterLookup = parameterBuilder.build();
        headerLookup = headerBuilder.build();
        cookieLookup = cookieBuilder.build();
    }
    
    /**
     * Drops every rule, committed or not.
     */
    public void clear() {
        // Fresh builders followed by commit leave both the pending rules and the live lookups
        // empty.
        parameterBuilder = new NamedFieldLookupBuilder();
        cookieBuilder = new NamedFieldLookupBuilder();
        headerBuilder = new NamedFieldLookupBuilder();
        methodBuilder = new UrlBasedLookupBuilder();
        commit();
    }
    
    public String validateParameter(String uri , String parameterName, String parameterValue) {
        ValidationHandler handler = parameterLookup.forField(uri, parameterName);
        // If no handler exists for this URI and parameter name, the value passes unchanged. Null
        // means the handler denied it.
        return handler == null || handler.checkAccess(parameterValue) ? parameterValue : null;
    }
    
    public String validateCookie(String uri, String cookieName, String cookieValue) {
        ValidationHandler handler = cookieLookup.forField(uri, cookieName);
        return handler == null || handler.checkAccess(cookieValue) ? cookieValue : null;
    }
    
    public String validateHeader(String uri, String headerName, String headerValue) {
        ValidationHandler handler = headerLookup.forField(uri, headerName);
        return handler == null || handler.checkAccess(headerValue) ? headerValue : null;
    }
    
    public String validateMethod(String uri, String methodName) {
        ValidationHandler handler = methodLookup.forUri(uri);
        // The method name itself is the value checked against the rule's predicates, such as the
        // "one of" predicate built from method matchers.
        return handler == null || handler.checkAccess(methodName) ? methodName : null;
    }

    /**
     * Registers one handler per target name and URL pair. Every handler for a name has its own log
     * handler from the factory but shares the rule's predicate list. For example, names "id" and
     * "page" with two URIs add four entries backed by two handlers.
     */
    private void addNamedRule(NamedFieldLookupBuilder handlerBuilder, ArmrHttpValidationType validationtype, ArmrHttp rule,
            List<UrlBasedLookupBuilder.UrlTarget> urlTargets, ValidationAction ruleAction, List<Predicate<String>> predicates) {
        String[] targetNames = HttpArmrRuleReader.getTargetNames(rule);
        FieldLogHandlerFactory logHandlerFactory = FieldLogHandlerFactory.forRule(rule, validationtype, ruleLimiter, ruleEventService);
        for (String targetName : targetNames) {
            LogHandler logHandler = logHandlerFactory.createHanlerForFieldName(targetName);
            PredicatesAndLogging handler = new PredicatesAndLogging(predicates, logHandler);
            for (UrlBasedLookupBuilder.UrlTarget target: urlTargets) {
                handlerBuilder.add(target, targetName, ruleAction, handler);
            }
        }
    }

    /**
     * Checks the builders rather than the committed lookups. It therefore reports on rules added
     * so far, whether or not they have been committed.
     */
    public boolean isEmpty() {
        return parameterBuilder.isEmpty() &&
               cookieBuilder.isEmpty() &&
               headerBuilder.isEmpty() &&
               methodBuilder.isEmpty();
    }

    /**
     * Only DETECT, ALLOW and PROTECT map to a validation action. Any other action type reports a
     * link error and returns null, which makes addRule reject the rule.
     */
    private ValidationAction getRuleAction(ArmrHttp rule) {
        ArmrActionType armrActionType = ArmrRuleReader.getArmrActionType(rule);
        switch (armrActionType) {
        case DETECT:
            return ValidationAction.DETECT;
        case ALLOW:
            return ValidationAction.ALLOW;
        case PROTECT:
            return ValidationAction.PROTECT;
        default:
            ruleEventService.processRuleLinkError(rule, Messages.Http.unsupportedActionType(armrActionType));
            return null;
        }
    }

    /**
     * Sorts each rule URI into one of three target kinds: match-all, exact URL or wildcard. The
     * first URI that fails to parse ends the method with null, discarding targets already
     * collected.
     */
    private List<UrlTarget> getUrlTargets(ArmrHttp rule) {
        String[] uris = HttpArmrRuleReader.getUris(rule);
        List<UrlTarget> res = new ArrayList<>(uris.length);
        for (String uri : uris) {
            UrlWildcard.WildcardResult wildcardParseResult = UrlWildcard.forPattern(uri);
            if (wildcardParseResult.isError()) {
                ruleEventService.processRuleLinkError(rule, Messages.Http.invalidUri(uri));
                return null;
            } else if (wildcardParseResult.isMatchAll()) {
                res.add(UrlTarget.ANY);
            } else if (wildcardParseResult.isExplicitMatch()) {
                res.add(UrlTarget.url(uri));
            } else {
                res.add(UrlTarget.wildcard(wildcardParseResult.getWildcard()));
            }
        }
        return res;
    }
    
}
