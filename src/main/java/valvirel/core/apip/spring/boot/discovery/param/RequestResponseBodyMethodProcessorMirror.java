/*
 * Describes a request-body parameter as source 'requestBody' with no name or default; the required
 * flag comes from @RequestBody.required().
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;

final class RequestResponseBodyMethodProcessorMirror extends ArgumentResolverMirror {
    /**
     * This is an instance field, so each mirror holds its own handle.
     */
    private final MegamorphicMethod<Boolean> REQUEST_BODY_REQUIRED =
            new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestBody.required()Z");

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object bodyAnnotation = ParameterAnnotationUtils.getMethodParameterAnnotation("org.springframework.web.bind.annotation.RequestBody", methodParameter);

        final boolean isRequired = this.isRequired(bodyAnnotation);

        return new ParameterSource("requestBody", null, isRequired, null);
    }

    private boolean isRequired(Object bodyAnnotation) {
        // A body parameter without @RequestBody is reported as not required.
        if (null == bodyAnnotation) {
            return false;
        }
        return REQUEST_BODY_REQUIRED.invokeBoolean(bodyAnnotation);
    }
}
