/*
 * Describes a single matrix variable by combining the resolver's NamedValueInfo with the pathVar
 * of @MatrixVariable.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.StringUtils;

final class MatrixVariableMethodArgumentResolverMirror extends ArgumentResolverMirror {
    private final ParamNameDiscoverer nameDiscoverer;

    MatrixVariableMethodArgumentResolverMirror(final ParamNameDiscoverer nameDiscoverer) {
        this.nameDiscoverer = nameDiscoverer;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final NameValueInfoBridge.NameValueInfo nvi = NameValueInfoBridge.getNameValueInfo(this.nameDiscoverer, argumentResolver, methodParameter);
        final String pathParam = MatrixParamUtils.getMatrixPathVar(methodParameter);
        final String details;
        // With no path variable the details are just the name; otherwise both are encoded, e.g.
        // name 'color' with pathVar 'car' gives 'name=color;pathVar=car'.
        if (StringUtils.isNullOrEmpty(pathParam)) {
            details = nvi.getName();
        } else {
            details = "name=" + nvi.getName() + ";pathVar=" + pathParam;
        }

        // The required flag and the default come unchanged from NamedValueInfo.
        return new ParameterSource("matrixVariable", details, nvi.isRequired(), nvi.getDefaultValue());
    }
}
