/*
 * Finds an annotation on a MethodParameter by its fully qualified name without loading the
 * annotation type. Each candidate's runtime class is matched by name first. Then its interface
 * hierarchy is searched breadth-first, which reaches the annotation interface behind the proxy
 * classes the JVM creates for annotation instances.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import valvirel.core.utils.MegamorphicMethod;

final class ParameterAnnotationUtils {
    /**
     * Represents {@code MethodParameter.getParameterAnnotations()} method.
     */
    private static final MegamorphicMethod<Annotation[]> METHOD_PARAMETER_GET_ANNOTATIONS
            = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterAnnotations()[Ljava/lang/annotation/Annotation;");

    public static Object getMethodParameterAnnotation(final String annotationFQN, final Object methodParameter) {
        final Annotation[] candidates = METHOD_PARAMETER_GET_ANNOTATIONS.invoke(methodParameter);

        // With no annotation array there is nothing to match, so the parameter counts as
        // unannotated.
        if(null == candidates) {
            return null;
        }

        // The first match in declaration order wins; later matches are ignored.
        for(final Annotation candidate: candidates) {
            if(isInstanceOf(candidate, annotationFQN)) {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isInstanceOf(final Annotation candidate, final String annotationFQN) {
        final Queue<Class<?>> checks = new LinkedList<>();
        final Set<Class<?>> visited = new HashSet<>();

        // Runtime annotation instances are proxies, so this direct name check mostly misses; the
        // interface walk below finds the annotation type.
        final Class<?> targetClass = candidate.getClass();

        if (targetClass.getName().equals(annotationFQN)) {
            return true;
        }

        checks.add(targetClass);
        visited.add(targetClass);

        while (checks.size() > 0) {
            final Class<?> next = checks.remove();
            for (final Class<?> implemented: next.getInterfaces()) {
                if (implemented.getName().equals(annotationFQN)) {
                    return true;
                }
                // The visited set stops an interface reachable along several paths from being
                // queued again, so each one is examined once.
                if (visited.add(implemented)) {
                    checks.add(implemented);
                }
            }
        }

        return false;
    }
}
