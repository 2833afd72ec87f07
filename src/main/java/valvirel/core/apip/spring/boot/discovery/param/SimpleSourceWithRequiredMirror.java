package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

/**
 * Represents argument resolver mirrors that describes by it own; reported as not required.
 */
final class SimpleSourceWithRequiredMirror extends ArgumentResolverMirror {
    /**
     * Behaves exactly like SimpleSourceMirror: required is always false despite the class name.
     */
    private final String source;

    public SimpleSourceWithRequiredMirror(final String source) {
        this.source = source;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        return new ParameterSource(this.source, null, false, null);
    }
}
