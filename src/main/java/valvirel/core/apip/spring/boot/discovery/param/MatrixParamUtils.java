/*
 * Reads the pathVar attribute of a parameter's @MatrixVariable annotation, so the matrix mirrors
 * can report which path variable a matrix value belongs to.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.hacks.DefaultNone;
import valvirel.core.utils.MegamorphicMethod;

final class MatrixParamUtils {
    private static final MegamorphicMethod<String> MATRIX_VARIABLE_PATH_VAR
            = new MegamorphicMethod<>("org/springframework/web/bind/annotation/MatrixVariable.pathVar()Ljava/lang/String;");

    public static String getMatrixPathVar(final Object methodParameter) {
        final Object matrixAnnotation = ParameterAnnotationUtils.getMethodParameterAnnotation("org.springframework.web.bind.annotation.MatrixVariable", methodParameter);
        // A parameter without @MatrixVariable yields null, which the callers treat as having no
        // path variable.
        if (null == matrixAnnotation) {
            return null;
        }
        return DefaultNone.undefault(MATRIX_VARIABLE_PATH_VAR.invoke(matrixAnnotation));
    }
}
