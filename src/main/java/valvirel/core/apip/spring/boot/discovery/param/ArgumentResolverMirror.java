package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

/**
 * Abstract mirror to argument resolver.
 */
public abstract class ArgumentResolverMirror {
    /**
     * Returns parameter source by it's argument resolver's object and {@code MethodParameter} object.
     *
     * @param argumentResolver argument resolver object.
     * @param methodParameter method parameters object.
     * @return The description of the parameter source passed to the handler.
     */
    public abstract ParameterSource describe(Object argumentResolver, Object methodParameter);

    /**
     * Factory methods below hide the concrete mirror classes, which are package-private.
     */
    public static ArgumentResolverMirror namedArgumentFrom(final ParamNameDiscoverer paramNameDiscoverer, final String source) {
        return new NamedValueArgumentResolverMirror(paramNameDiscoverer, source);
    }

    /**
     * For sources that need no per-parameter data: the result never carries a name, required flag
     * or default.
     */
    public static ArgumentResolverMirror simple(final String source) {
        return new SimpleSourceMirror(source);
    }

    /**
     * Matrix variables may carry a pathVar qualifier, so this mirror also needs the name
     * discoverer for the variable name.
     */
    public static ArgumentResolverMirror pathMatrixParam(final ParamNameDiscoverer paramNameDiscoverer) {
        return new MatrixVariableMethodArgumentResolverMirror(paramNameDiscoverer);
    }

    public static ArgumentResolverMirror pathMatrixMapParam() {
        return new MatrixVariableMapMethodArgumentResolverMirror();
    }

    /**
     * Body parameters have no name; only the required flag is read from the annotation.
     */
    public static ArgumentResolverMirror requestBody() {
        return new RequestResponseBodyMethodProcessorMirror();
    }

    public static ArgumentResolverMirror requestPart(final ParamNameDiscoverer paramNameDiscoverer) {
        return new RequestPartMethodArgumentResolverMirror(paramNameDiscoverer);
    }

    public static ArgumentResolverMirror expressionValue() {
        return new ExpressionValueMethodArgumentResolverMirror();
    }
}
