/*
 * Finds a handler parameter's name. It first asks Spring's MethodParameter.getParameterName().
 * Failing that, it asks the wrapped ParameterNameDiscoverer for all the names of the declaring
 * method and picks the one at the parameter's index. Every Spring call goes through descriptor
 * handles, so both objects are plain Object.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.reflect.Method;

import valvirel.core.utils.MegamorphicMethod;

public final class ParamNameDiscoverer {
    /**
     * Represents {@code MethodParameter.getParameterName()} method.
     */
    private static final MegamorphicMethod<String> METHOD_PARAMETER_GET_PARAMETER_NAME
            = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterName()Ljava/lang/String;");

    /**
     * Represents {@code MethodParameter.getMethod()} method.
     */
    private static final MegamorphicMethod<Method> METHOD_PARAMETER_GET_METHOD
            = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getMethod()Ljava/lang/reflect/Method;");

    /**
     * Represents {@code MethodParameter.getParameterIndex()} method.
     */
    private static final MegamorphicMethod<Integer> METHOD_PARAMETER_GET_PARAMETER_INDEX
            = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterIndex()I");

    /**
     * Represents {@code ParameterNameDiscoverer.getParameterNames(Method method)} method.
     */
    private static final MegamorphicMethod<String[]> PND_GET_METHOD_PARAMETER_NAMES
            = new MegamorphicMethod<>("org/springframework/core/ParameterNameDiscoverer.getParameterNames(Ljava/lang/reflect/Method;)[Ljava/lang/String;");

    /**
     * Receiver of getParameterNames in the fallback path.
     */
    private final Object instance;

    public ParamNameDiscoverer(Object instance) {
        this.instance = instance;
    }

    public String getName(Object methodParameter) {
        final String defaultName = METHOD_PARAMETER_GET_PARAMETER_NAME.invoke(methodParameter);
        if (null != defaultName) {
            return defaultName;
        }

        // A null method, as for a constructor parameter, ends the search with null.
        final Method method = METHOD_PARAMETER_GET_METHOD.invoke(methodParameter);
        if (null == method) {
            return null;
        }
        final String[] names = PND_GET_METHOD_PARAMETER_NAMES.invoke(this.instance, method);
        if (null == names) {
            return null;
        }
        final int paramIndex = METHOD_PARAMETER_GET_PARAMETER_INDEX.invokeInt(methodParameter);

        // The bounds check covers index -1, which MethodParameter uses for a return type, and
        // short arrays; e.g. index 1 of {'id','body'} gives 'body', while index -1 gives null.
        if (paramIndex >= 0 && paramIndex < names.length) {
            return names[paramIndex];
        }
        return null;
    }
}
