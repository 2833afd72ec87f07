/*
 * Generic mirror for named-value resolvers: it reports the configured source label with the name,
 * required flag and default taken from the resolver's NamedValueInfo.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class NamedValueArgumentResolverMirror extends ArgumentResolverMirror {
    private final ParamNameDiscoverer nameDiscoverer;
    /**
     * The label chosen by the factory caller, copied verbatim into every ParameterSource.
     */
    private final String source;

    NamedValueArgumentResolverMirror(final ParamNameDiscoverer nameDiscoverer, final String source) {
        this.nameDiscoverer = nameDiscoverer;
        this.source = source;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final NameValueInfoBridge.NameValueInfo info = NameValueInfoBridge.getNameValueInfo(this.nameDiscoverer, argumentResolver, methodParameter);
        return new ParameterSource(this.source, info.getName(), info.isRequired(), info.getDefaultValue());
    }
}
