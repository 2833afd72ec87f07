/*
 * Turns a Spring MVC handler-method object into a Handler model. The reflected Method supplies the
 * declaring class and a JVM-style descriptor, and each of the handler's method parameters becomes
 * a HandlerParameter whose source comes from the given ParameterSourceDiscovery. Spring types are
 * reached only through descriptor-keyed accessors on plain Object references, so no Spring class
 * is imported here.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Type;

import valvirel.core.apip.spring.boot.model.Handler;
import valvirel.core.apip.spring.boot.model.HandlerParameter;
import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

final class HandlerDiscovery
{
    private static final MegamorphicField<Method> HM_BRIDGED_METHOD_FIELD = new MegamorphicField<>("org/springframework/web/method/HandlerMethod.bridgedMethod");

    private static final MegamorphicMethod<Object[]> HM_GET_METHOD_PARAMETERS = new MegamorphicMethod<>("org/springframework/web/method/HandlerMethod.getMethodParameters()[Lorg/springframework/core/MethodParameter;");
    private static final MegamorphicMethod<String> METHOD_PARAMETER_GET_PARAMETER_NAME = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getParameterName()Ljava/lang/String;");
    private static final MegamorphicMethod<java.lang.reflect.Type> METHOD_PARAMETER_GET_PARAMETER_TYPE = new MegamorphicMethod<>("org/springframework/core/MethodParameter.getGenericParameterType()Ljava/lang/reflect/Type;");

    /**
     * Static-only utility; the throwing constructor blocks instantiation, including through
     * reflection.
     */
    private HandlerDiscovery()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The descriptor joins internal class name, method name and method descriptor; for example,
     * String find(long id) declared in a.b.Repo gives "a/b/Repo.find(J)Ljava/lang/String;".
     */
    public static Handler fromHandlerMethod(ParameterSourceDiscovery parameterSourceDiscovery, Object handlerMethod)
    {
        Method method = HM_BRIDGED_METHOD_FIELD.getObject(handlerMethod);

        Class<?> handlerClass = method.getDeclaringClass();
        String handlerMethodDescriptor = Type.getInternalName(handlerClass) + '.' + method.getName() + Type.getMethodDescriptor(method);

        List<HandlerParameter> parameters = getMethodParameters(parameterSourceDiscovery, handlerMethod);

        return new Handler(handlerClass.getSimpleName(), handlerClass.getName(), handlerMethodDescriptor, parameters);
    }

    private static List<HandlerParameter> getMethodParameters(ParameterSourceDiscovery parameterSourceDiscovery, Object handlerMethod)
    {
        Object[] parameters = HM_GET_METHOD_PARAMETERS.invoke(handlerMethod);
        // A null or empty parameter array yields an immutable empty list, so this method never
        // returns null.
        if (parameters == null || parameters.length <= 0)
        {
            return Collections.emptyList();
        }

        List<HandlerParameter> res = new ArrayList<>(parameters.length);
        for (int idx = 0; idx < parameters.length; idx++)
        {
            Object param = parameters[idx];

            String name = METHOD_PARAMETER_GET_PARAMETER_NAME.invoke(param);
            java.lang.reflect.Type parameterType = METHOD_PARAMETER_GET_PARAMETER_TYPE.invoke(param);

            ParameterSource source = parameterSourceDiscovery.getSource(param);

            // Parameters without a discovered name are named by position, so the third one becomes
            // "arg2".
            res.add(new HandlerParameter(name == null ? ("arg" + idx) : name, source, getParameterTypeName(parameterType)));
        }

        return res;
    }

    private static String getParameterTypeName(java.lang.reflect.Type parameterType)
    {
        // For a plain class or interface, toString gives "class X" or "interface X"; both prefixes
        // are stripped, so every type is reported by its name alone.
        String name = parameterType.toString();
        // For example, "class java.lang.String" becomes "java.lang.String", and a String array's
        // "class [Ljava.lang.String;" becomes "[Ljava.lang.String;".
        name = name.replace("interface ", "");
        name = name.replace("class ", "");

        return name;
    }

}
