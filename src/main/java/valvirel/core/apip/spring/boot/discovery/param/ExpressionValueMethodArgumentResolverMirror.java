/*
 * Describes an expression-valued parameter: the resolver's NamedValueInfo default value carries
 * the expression text, which is reported under source 'expressionValue', not required and with no
 * default.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class ExpressionValueMethodArgumentResolverMirror extends ArgumentResolverMirror {
    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object nvi = NameValueInfoBridge.getNamedValueInfoFromResolver(argumentResolver, methodParameter);
        final String expression = NameValueInfoBridge.getDefaultValue(nvi);
        return new ParameterSource("expressionValue", expression, false, null);
    }
}
