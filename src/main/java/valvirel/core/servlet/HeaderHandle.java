/*
 * Applies configured response-header rules: for the current request URI it looks up matching rules
 * in the rule service's storage, sets each header on the response, logs each rule, and stores the
 * lower-cased names it set in the thread event. removeInjectedHeader works on that stored set, so
 * it only has effect after setHttpResponseHeaders has run for the same event. Storage is fetched
 * anew on every call rather than cached.
 */
package valvirel.core.servlet;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HeaderRuleStorage;
import valvirel.core.armr.http.HeaderRuleWrapper;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;

final class HeaderHandle {

    private final HttpRuleService httpRuleService;
    private final ServletResponseAccessor servletResponseAccess;
    
    HeaderHandle(HttpRuleService httpRuleService,
                 ServletResponseAccessor servletResponseAccess) {
        this.httpRuleService = httpRuleService;
        this.servletResponseAccess = servletResponseAccess;
    }
    
    /**
     * Enabled only when header storage exists and is not empty; a null HTTP storage or a null
     * header storage counts as disabled.
     */
    boolean isRuleEnabled() {
        final HeaderRuleStorage headerRuleStorage = getHeaderRuleStorage();
        return headerRuleStorage != null && !headerRuleStorage.isEmpty();
    }
    
    private void setResponseHeader(Object httpServletResponse, HeaderRuleWrapper headerRuleWrapper) {
        this.servletResponseAccess.setHeader(httpServletResponse,
            headerRuleWrapper.getHeaderName(),
            headerRuleWrapper.getHeaderValue());
    }

    void setResponseHeaders(Object httpServletResponse, List<HeaderRuleWrapper> headerRules) {
        for (HeaderRuleWrapper headerRuleWrapper : headerRules) {
            setResponseHeader(httpServletResponse, headerRuleWrapper);
            headerRuleWrapper.logEvent();
        }
    }
    
    private List<HeaderRuleWrapper> getHeaderRules(String requestUri) {
        final HeaderRuleStorage ruleStorage = getHeaderRuleStorage();
        // A missing storage yields an empty list, so the caller still records an empty name set
        // instead of failing.
        if (ruleStorage == null) return Collections.<HeaderRuleWrapper>emptyList();
        return ruleStorage.getRulesForUri(requestUri);
    }
    
    void setHttpResponseHeaders(Object httpServletResponse, ThreadEvent event) {
        if (isRuleEnabled()) {
            final String requestUri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            final List<HeaderRuleWrapper> headerRuleWrappersForUri = getHeaderRules(requestUri);
            setResponseHeaders(httpServletResponse, headerRuleWrappersForUri);
            // The name set is stored even when no rule matched the URI, so later removals find an
            // empty set rather than null.
            event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS,
                getHeaderNames(headerRuleWrappersForUri));
        }
    }
    
    private HashSet<String> getHeaderNames(List<HeaderRuleWrapper> headerRules) {
        HashSet<String> rules = new HashSet<String>(headerRules.size());
        for (HeaderRuleWrapper headerRule : headerRules) {
            rules.add(headerRule.getHeaderNameInLowerCase());
        }
        return rules;
    }
    
    boolean removeInjectedHeader(String headerName) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            Object headerNames = ServletServiceEvent.getCurrentStateValue(event,
                ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
            if (headerNames != null) {
                // Names are compared lower-cased, so "Foo-Bar" matches a recorded "foo-bar"; the
                // result is true only if the name was recorded and not already removed.
                return ((HashSet) headerNames).remove(headerName.toLowerCase());
            }
        }        
        return false;
    }

    /**
     * Returns null when the service has no HTTP storage, which callers treat as having no rules.
     */
    private final HeaderRuleStorage getHeaderRuleStorage() {
        final HttpRuleStorage httpStorage = this.httpRuleService.getHttpRuleStorage();
        if (httpStorage == null) return null;
        return httpStorage.getHeaderRuleStorage();
    }
}
