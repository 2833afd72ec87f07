/*
 * Builds an ApiConfiguration from a running Spring application context that is handled only as a
 * plain Object. It fetches the 'requestMappingHandlerMapping' and 'requestMappingHandlerAdapter'
 * beans through a BeanFactory.getBean handle. It reads the adapter's parameterNameDiscoverer field
 * and combines both into one ParameterSourceDiscovery. Each entry of the mapping's
 * getHandlerMethods() map then becomes one ApiBinding: the key goes to RouteDiscovery, and the
 * value goes with the shared parameter discovery to HandlerDiscovery.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Base Spring Boot discovery
 */
public final class SpringBootDiscovery {
    /**
     * Handle for BeanFactory.getBean(String), identified by owner, name and descriptor, and called
     * on the context object with a bean name.
     */
    private static final MegamorphicMethod<Object> BEAN_LOOKUP_METHOD
            = new MegamorphicMethod<>("org/springframework/beans/factory/BeanFactory.getBean(Ljava/lang/String;)Ljava/lang/Object;");

    /**
     * Handle for AbstractHandlerMethodMapping.getHandlerMethods(); the map keys are passed on as
     * mapping infos and the values as handler methods.
     */
    private static final MegamorphicMethod<Map<Object, Object>> MAPPING_LOOKUP_METHOD
            = new MegamorphicMethod<>("org/springframework/web/servlet/handler/AbstractHandlerMethodMapping.getHandlerMethods()Ljava/util/Map;");

    /**
     * Represents {@code org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter.parameterNameDiscoverer} field.
     */
    private static final MegamorphicField<Object> RMHA_PARAMETER_NAME_DISCOVERER
            = new MegamorphicField<>("org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter.parameterNameDiscoverer");

    /**
     * Holds static members only; the constructor throws, so any attempt to instantiate fails.
     */
    private SpringBootDiscovery() {
        throw new UnsupportedOperationException();
    }

    /**
     * Describes application context according to 'requestMappingHandlerMapping' bean.
     *
     * @param configurableApplicationContext reference to Spring Boot ConfigurableApplicationContext object.
     * @return description object with the rules for documentation construction.
     */
    public static ApiConfiguration extractApiConfigurationFromApplicationContext(final Object configurableApplicationContext) {
        // The bean names must match the names under which the context registers the MVC mapping
        // and adapter beans, or the lookup cannot find them.
        final Object requestMappingHandlerMapping = BEAN_LOOKUP_METHOD.invoke(configurableApplicationContext, "requestMappingHandlerMapping");
        final Object requestMappingHandlerAdapter = BEAN_LOOKUP_METHOD.invoke(configurableApplicationContext, "requestMappingHandlerAdapter");
        // The adapter's discoverer is read first because the parameter discovery below needs it to
        // resolve parameter names.
        final Object parameterNameDiscoverer = RMHA_PARAMETER_NAME_DISCOVERER.getObject(requestMappingHandlerAdapter);
        // One ParameterSourceDiscovery is shared by every handler in the loop below.
        final ParameterSourceDiscovery parameterSourceDiscovery = ParameterSourceDiscovery.forRequestMappingHandlerAdapter(requestMappingHandlerAdapter, parameterNameDiscoverer);

        final Map<Object, Object> urlMapping = MAPPING_LOOKUP_METHOD.invoke(requestMappingHandlerMapping);
        // Sized to the entry count, since exactly one binding is added per map entry.
        final List<ApiBinding> bindings = new ArrayList<>(urlMapping.size());

        // Bindings follow the iteration order of the returned map; an empty map yields a
        // configuration with no bindings.
        for (final Map.Entry<Object, Object> entry: urlMapping.entrySet()) {
            final ApiBinding binding = new ApiBinding(
                    RouteDiscovery.fromRequestMappingInfo(entry.getKey()),
                    HandlerDiscovery.fromHandlerMethod(parameterSourceDiscovery, entry.getValue()));

            bindings.add(binding);
        }

        return new ApiConfiguration(bindings);
    }
}
