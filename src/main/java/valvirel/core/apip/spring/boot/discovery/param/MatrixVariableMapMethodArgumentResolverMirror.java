/*
 * Describes a map-valued matrix parameter as source 'matrixVariableMap' carrying only the
 * annotation's pathVar (null when absent), never required and with no default.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class MatrixVariableMapMethodArgumentResolverMirror extends ArgumentResolverMirror {
    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final String pathParam = MatrixParamUtils.getMatrixPathVar(methodParameter);
        return new ParameterSource("matrixVariableMap", pathParam, false, null);
    }
}
