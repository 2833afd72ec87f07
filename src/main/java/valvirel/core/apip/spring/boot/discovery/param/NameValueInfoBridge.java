/*
 * Reads Spring's AbstractNamedValueMethodArgumentResolver.NamedValueInfo without compile-time
 * types. The resolver's createNamedValueInfo is invoked through a method handle, and the name,
 * required and defaultValue fields of the result are read through field handles. getNameValueInfo
 * chains these steps and copies the three values into the immutable NameValueInfo holder that the
 * mirrors consume. When the info has no name, the lookup falls back to the caller's
 * ParamNameDiscoverer, and default values pass through DefaultNone.undefault. The expression
 * mirror calls the lower-level getNamedValueInfoFromResolver and getDefaultValue directly.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.hacks.DefaultNone;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Abstraction for {@code AbstractNamedValueMethodArgumentResolver.NamedValueInfo} class.
 */
final class NameValueInfoBridge {
    /**
     * Represents {@code AbstractNamedValueMethodArgumentResolver.createNamedValueInfo(MethodParameter methodParameter)} method.
     */
    private static final MegamorphicMethod<Object> ANVMAR_CREATE_NAMED_VALUE_INFO  = new MegamorphicMethod<>(
            "org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver.createNamedValueInfo(Lorg/springframework/core/MethodParameter;)Lorg/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo;");

    /**
     * Represents field {@code NamedValueInfo.name}.
     */
    private static final MegamorphicField<String> NVI_NAME = new MegamorphicField<>(
            "org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.name");

    /**
     * Represents field {@code NamedValueInfo.required}.
     */
    private static final MegamorphicField<Boolean> NVI_REQUIRED = new MegamorphicField<>(
            "org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.required");

    /**
     * Represents field {@code NamedValueInfo.defaultValue}.
     */
    private static final MegamorphicField<String> NVI_DEFAULT_VALUE = new MegamorphicField<>(
            "org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver$NamedValueInfo.defaultValue");

    /**
     * Holds static members only; the constructor throws, so any attempt to instantiate fails.
     */
    private NameValueInfoBridge() {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves argument name from the given {@code MethodParameter} object.
     *
     * @param nameResolver parameter name discoverer object.
     * @param nviInfo name-value info object.
     * @param methodParameter method parameter object.
     * @return The name of the parameter.
     */
    public static String getParameterName(final ParamNameDiscoverer nameResolver, final Object nviInfo, final Object methodParameter) {
        final String infoName = NVI_NAME.getObject(nviInfo);
        // A null or empty info name falls through to the discoverer: an info name 'id' is returned
        // as is, while '' triggers nameResolver.getName.
        if (null != infoName && infoName.length() > 0) {
            return infoName;
        }
        // This can itself return null when neither MethodParameter nor the wrapped discoverer
        // knows the name.
        return nameResolver.getName(methodParameter);
    }

    public static boolean isRequired(final Object nviInfo) {
        return NVI_REQUIRED.getBoolean(nviInfo);
    }

    public static String getDefaultValue(final Object nviInfo) {
        return DefaultNone.undefault(NVI_DEFAULT_VALUE.getObject(nviInfo));
    }

    /**
     * Creates the info once and derives all three values from that single object, so
     * createNamedValueInfo runs only once per call.
     */
    public static NameValueInfo getNameValueInfo(final ParamNameDiscoverer nameResolver, final Object argumentResolver, final Object methodParameter) {
        final Object info = getNamedValueInfoFromResolver(argumentResolver, methodParameter);
        final String name = NameValueInfoBridge.getParameterName(nameResolver, info, methodParameter);
        final boolean required = isRequired(info);
        final String defaultValue = getDefaultValue(info);

        return new NameValueInfo(name, required, defaultValue);
    }

    /**
     * The handle targets AbstractNamedValueMethodArgumentResolver, so the resolver passed in is
     * expected to be one of its subclasses.
     */
    public static Object getNamedValueInfoFromResolver(final Object argumentResolver, final Object methodParameter) {
        return ANVMAR_CREATE_NAMED_VALUE_INFO.invoke(argumentResolver, methodParameter);
    }

    /**
     * Immutable snapshot of one parameter's name, required flag and default; the name and the
     * default may be null.
     */
    public final static class NameValueInfo {
        private final String name;
        private final boolean isRequired;
        private final String defaultValue;

        public NameValueInfo(final String name, final boolean isRequired, final String defaultValue) {
            this.name = name;
            this.isRequired = isRequired;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return this.name;
        }

        public boolean isRequired() {
            return this.isRequired;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }
    }
}
