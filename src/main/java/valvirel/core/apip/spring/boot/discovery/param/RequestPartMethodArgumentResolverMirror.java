/*
 * Describes a multipart request-part parameter from its @RequestPart annotation. The name comes
 * from the annotation's name(), or from the ParamNameDiscoverer when that is blank or the
 * annotation is absent; required comes from required(), and is false without the annotation.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.StringUtils;

/**
 * Represents Spring Boot RequestPartMethodArgumentResolver mirror.
 */
final class RequestPartMethodArgumentResolverMirror extends ArgumentResolverMirror {
    /**
     * These handles are per-instance fields, created anew with each mirror.
     */
    final MegamorphicMethod<String> REQUEST_PART_NAME =
            new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestPart.name()Ljava/lang/String;");

    final MegamorphicMethod<String> REQUEST_PART_REQUIRED =
            new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestPart.required()Z");

    private final ParamNameDiscoverer paramNameDiscoverer;

    RequestPartMethodArgumentResolverMirror(final ParamNameDiscoverer paramNameDiscoverer) {
        this.paramNameDiscoverer = paramNameDiscoverer;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object paramAnnotation = ParameterAnnotationUtils.getMethodParameterAnnotation("org.springframework.web.bind.annotation.RequestPart", methodParameter);

        String name = paramAnnotation == null ? null : REQUEST_PART_NAME.invoke(paramAnnotation);

        // Covers both a missing annotation and an empty name: @RequestPart(name = "file") keeps
        // 'file', while a bare @RequestPart falls back to the parameter's own name.
        if (StringUtils.isNullOrEmpty(name)) {
            name = paramNameDiscoverer.getName(methodParameter);
        }

        final boolean required = paramAnnotation == null ? false : REQUEST_PART_REQUIRED.invokeBoolean(paramAnnotation);

        // No default value is reported for request parts.
        return new ParameterSource("requestPart", name, required, null);
    }
}
