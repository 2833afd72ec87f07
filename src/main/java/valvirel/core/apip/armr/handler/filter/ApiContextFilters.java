/*
 * Turns a rule's API filter into an ApiContextFilter. A missing filter accepts everything, and an
 * all-targets flag accepts any non-null path. Otherwise each URL pattern becomes a wildcard
 * matcher, and the matchers are OR-ed together.
 */
package valvirel.core.apip.armr.handler.filter;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;

public final class ApiContextFilters {

    private ApiContextFilters() {
        throw new UnsupportedOperationException();
    }

    /**
     * Combines filters with OR. An empty list yields ACCEPT_NONE, so a filter with no URL patterns
     * matches nothing. A single filter is returned as is, without wrapping.
     */
    private static ApiContextFilter anyOf(final List<ApiContextFilter> otherFilters) {
        switch (otherFilters.size()) {
            case 0:
                return ApiContextFilter.ACCEPT_NONE;
            case 1:
                return otherFilters.iterator().next();
            default:
                return new ApiContextFilter() {

                    @Override
                    public boolean accepts(String requestPath) {
                        // Checks the filters in list order and stops at the first one that
                        // accepts.
                        for (ApiContextFilter candidateFilter : otherFilters) {
                            if (candidateFilter.accepts(requestPath)) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
        }
    }

    public static ApiContextFilter forFilter(ArmrApiFilter filter) {
        if (filter == null) {
            return ApiContextFilter.ACCEPT_ALL;
        }
        // Only an explicit TRUE counts here; any other value falls through to the URL patterns.
        if (filter.onAllTargets() == ArmrBoolean.TRUE) {
            return ApiContextFilter.ANY_HTTP_CONTEXT;
        }
        String[] urlPatterns = ArmrRuleReader.toStringArray(filter.getUrlPatterns());
        List<ApiContextFilter> urlFilters = new ArrayList<ApiContextFilter>(urlPatterns.length);
        for (String urlPattern : urlPatterns) {
            urlFilters.add(UrlWildcardFilter.forUrlPattern(urlPattern));
        }
        return anyOf(urlFilters);
    }
}
