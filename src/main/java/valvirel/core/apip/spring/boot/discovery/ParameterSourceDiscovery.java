/*
 * Maps each handler-method parameter to a ParameterSource by replaying Spring MVC's own
 * argument-resolver selection. The factory fetches the resolver list from a
 * RequestMappingHandlerAdapter and builds a table from resolver class name to an
 * ArgumentResolverMirror. getSource then asks each resolver in turn whether it supports the
 * parameter, and lets the mirror of the first one that does describe it. Both collections are set
 * at construction and only read afterwards.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.apip.spring.boot.discovery.param.ArgumentResolverMirror;
import valvirel.core.apip.spring.boot.discovery.param.ParamNameDiscoverer;
import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Discovers parameter source of the Spring Boot controller handler methods parameters.
 */
public final class ParameterSourceDiscovery
{
    /**
     * Spring types are reached only through these descriptor-keyed accessors, with the adapter,
     * resolvers and parameters held as plain Objects.
     */
    private static final MegamorphicMethod<List<Object>> RMHA_GET_ARGUMENT_RESOLVERS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter.getArgumentResolvers()Ljava/util/List;");
    private static final MegamorphicMethod<Boolean> HMAR_SUPPORTS_PARAMETER = new MegamorphicMethod<>("org/springframework/web/method/support/HandlerMethodArgumentResolver.supportsParameter(Lorg/springframework/core/MethodParameter;)Z");

    /**
     * Resolver instances in the adapter's order; that order decides which resolver claims a
     * parameter.
     */
    private final List<Object> resolvers;
    /**
     * Keyed by the fully qualified runtime class name of a resolver, as returned by Class.getName.
     */
    private final Map<String, ArgumentResolverMirror> mirrors;

    /**
     * Private; instances come only from forRequestMappingHandlerAdapter.
     */
    private ParameterSourceDiscovery(List<Object> resolvers, Map<String, ArgumentResolverMirror> mirrors)
    {
        this.resolvers = resolvers;
        this.mirrors = mirrors;
    }

    /**
     * Gets the parameter source of the handler method parameter.
     * This method dynamically resolves the parameter type using list of argument resolvers collected from request mapper instance.
     *
     * @param methodParameter handler method parameter instance.
     * @return parameter source, {@code UNKNOWN} if the supporting resolver is not recognized,
     * or {@code NOT_FOUND} if no resolver supports the parameter.
     */
    public ParameterSource getSource(Object methodParameter)
    {
        // Only the first supporting resolver counts: once one says yes the method returns, even if
        // that resolver has no mirror and a later one does.
        for (Object resolver : resolvers)
        {
            if (!HMAR_SUPPORTS_PARAMETER.invokeBoolean(resolver, methodParameter))
            {
                continue;
            }

            // Matching is on the exact runtime class, so a subclass of a listed resolver is not
            // found in the table and yields UNKNOWN.
            String handlerClassName = resolver.getClass().getName();

            ArgumentResolverMirror arm = mirrors.get(handlerClassName);
            if (arm != null)
            {
                return arm.describe(resolver, methodParameter);
            }

            // The message goes to standard output; the parameter still gets a result, UNKNOWN.
            System.out.println("Unuspported handler class " + handlerClassName);

            return ParameterSource.UNKNOWN;
        }

        // An empty resolver list, or one in which no resolver supports the parameter, gives
        // NOT_FOUND.
        return ParameterSource.NOT_FOUND;
    }

    /**
     * Builds the lookup table first, then reads the argument resolvers from the adapter; the
     * parameterNameDiscoverer is wrapped once and shared by every mirror that needs parameter
     * names.
     */
    public static ParameterSourceDiscovery forRequestMappingHandlerAdapter(Object requestMappingHandlerAdapter, Object parameterNameDiscoverer)
    {
        ParamNameDiscoverer nameDiscoverer = new ParamNameDiscoverer(parameterNameDiscoverer);

        Map<String, ArgumentResolverMirror> resolvers = new HashMap<>();
        // Named mirrors carry a source label plus the shared name discoverer, while simple mirrors
        // carry only a label; here the request-parameter resolver is labelled "requestParameter".
        resolvers.put("org.springframework.web.method.annotation.RequestParamMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "requestParameter"));
        resolvers.put("org.springframework.web.method.annotation.RequestParamMapMethodArgumentResolver", ArgumentResolverMirror.simple("parameterMap"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.PathVariableMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "requestPath"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.PathVariableMapMethodArgumentResolver", ArgumentResolverMirror.simple("requestPathMap"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.MatrixVariableMethodArgumentResolver", ArgumentResolverMirror.pathMatrixParam(nameDiscoverer));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.MatrixVariableMapMethodArgumentResolver", ArgumentResolverMirror.pathMatrixMapParam());
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.ServletModelAttributeMethodProcessor", ArgumentResolverMirror.simple("modelAttribute"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor", ArgumentResolverMirror.requestBody());
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.RequestPartMethodArgumentResolver", ArgumentResolverMirror.requestPart(nameDiscoverer));
        resolvers.put("org.springframework.web.method.annotation.RequestHeaderMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "header"));
        resolvers.put("org.springframework.web.method.annotation.RequestHeaderMapMethodArgumentResolver", ArgumentResolverMirror.simple("headerMap"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.ServletCookieValueMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "cookie"));
        resolvers.put("org.springframework.web.method.annotation.ExpressionValueMethodArgumentResolver", ArgumentResolverMirror.expressionValue());
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.SessionAttributeMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "sessionAttribute"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.RequestAttributeMethodArgumentResolver", ArgumentResolverMirror.namedArgumentFrom(nameDiscoverer, "requestAttribute"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.ServletRequestMethodArgumentResolver", ArgumentResolverMirror.simple("servletRequest"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.ServletResponseMethodArgumentResolver", ArgumentResolverMirror.simple("servletResponse"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.HttpEntityMethodProcessor", ArgumentResolverMirror.simple("httpEntity"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.RedirectAttributesMethodArgumentResolver", ArgumentResolverMirror.simple("redirectAttributes"));
        // ModelMethodProcessor and MapMethodProcessor share the label "model", so the two cannot
        // be told apart in the result.
        resolvers.put("org.springframework.web.method.annotation.ModelMethodProcessor", ArgumentResolverMirror.simple("model"));
        resolvers.put("org.springframework.web.method.annotation.MapMethodProcessor", ArgumentResolverMirror.simple("model"));
        resolvers.put("org.springframework.web.method.annotation.ErrorsMethodArgumentResolver", ArgumentResolverMirror.simple("modelErrors"));
        resolvers.put("org.springframework.web.method.annotation.SessionStatusMethodArgumentResolver", ArgumentResolverMirror.simple("sessionStatus"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.UriComponentsBuilderMethodArgumentResolver", ArgumentResolverMirror.simple("uriComponentBuilder"));
        // The label here is the four-character string "null", not a null reference.
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.ContinuationHandlerMethodArgumentResolver", ArgumentResolverMirror.simple("null"));
        resolvers.put("org.springframework.web.servlet.mvc.method.annotation.PrincipalMethodArgumentResolver", ArgumentResolverMirror.simple("principal"));

        // The resolver list is read once, here; getSource never queries the adapter again.
        List<Object> paramHandlers = RMHA_GET_ARGUMENT_RESOLVERS.invoke(requestMappingHandlerAdapter);

        return new ParameterSourceDiscovery(paramHandlers, resolvers);
    }
}
