/*
 * Mirror for resolvers whose source label alone describes the parameter: it ignores both arguments
 * and always reports the fixed source, no name, not required and no default.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

/**
 * Represents argument resolver mirrors that describes by it own.
 */
final class SimpleSourceMirror extends ArgumentResolverMirror {
    private final String source;

    public SimpleSourceMirror(final String source) {
        this.source = source;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        return new ParameterSource(this.source, null, false, null);
    }
}
