/*
 * Routes exit hooks on deserialization and request-argument methods (Jackson's
 * ObjectMapper._readMapAndClose, Spring's RequestParam and PathVariable argument resolvers, and
 * the JAXB UnmarshallerImpl.unmarshal0 overloads) to one shared instance. Each public static
 * method is bound by its ExitHookFor annotation to a target named by JVM internal class name and
 * method descriptor. It drops the leading tag argument and forwards the target's receiver, the
 * target's arguments and the target's return value to an abstract method. Whatever that method
 * returns is passed back as the hook's result. A subclass must be constructed before any hook
 * fires, because every static method dereferences the shared instance.
 */
package valvirel.core.trampolines;

import valvirel.core.hook.ExitHookFor;

public abstract class SanitizationTrampoline extends BootstrapTrampoline {

    /**
     * Holds the first subclass instance ever constructed; every static hook dispatches through it,
     * and while it is still null any hook call throws NullPointerException.
     */
    private static SanitizationTrampoline impl = null;

    /**
     * Only the first construction installs itself; later subclass instances are built normally but
     * never receive hook calls, so constructing a second implementation does not replace the
     * first.
     */
    protected SanitizationTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Receives the ObjectMapper receiver, the JsonParser, the JavaType and the value
     * _readMapAndClose returned; its result becomes the hook's result.
     */
    protected abstract Object objectMapper_readMapAndClose_impl(Object obj, Object jsonParser, Object javaType, Object returnObject) throws Exception;

    /**
     * The descriptor (JsonParser, JavaType) returning Object gives the parameter order here: tag,
     * then the receiver, then the two target arguments, then returnObject as the last parameter.
     */
    @ExitHookFor(override = true, method = "com/fasterxml/jackson/databind/ObjectMapper._readMapAndClose(Lcom/fasterxml/jackson/core/JsonParser;Lcom/fasterxml/jackson/databind/JavaType;)Ljava/lang/Object;")
    public static Object objectMapper_readMapAndClose(Object tag, Object obj, Object jsonParser, Object javaType, Object returnObject) throws Exception {
        return impl.objectMapper_readMapAndClose_impl(obj, jsonParser, javaType, returnObject);
    }

    /**
     * The forwarded call resolves to the five-parameter abstract instance overload, not back to
     * this six-parameter static method, because the tag argument is dropped; keep the arities
     * different or the call would recurse.
     */
    @ExitHookFor(override = true, method = "org/springframework/web/method/annotation/RequestParamMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;")
    public static Object requestParamMethodArgumentResolver_resolveName(Object tag, Object requestParamMethodArgumentResolver, String name, Object methodParameter, Object nativeWebRequest, Object returnObject) throws Exception {
        return impl.requestParamMethodArgumentResolver_resolveName(requestParamMethodArgumentResolver, name, methodParameter, nativeWebRequest, returnObject);
    }

    /**
     * Same shape as the RequestParam hook, but the target is the servlet MVC PathVariable
     * resolver; the name argument stays typed as String because java.lang.String appears in the
     * descriptor.
     */
    @ExitHookFor(override = true, method = "org/springframework/web/servlet/mvc/method/annotation/PathVariableMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;")
    public static Object pathVariableMethodArgumentResolver_resolveName(Object tag, Object pathVariableMethodArgumentResolver, String name, Object methodParameter, Object nativeWebRequest, Object returnObject) throws Exception {
        return impl.pathVariableMethodArgumentResolver_resolveName(pathVariableMethodArgumentResolver, name, methodParameter, nativeWebRequest, returnObject);
    }

    protected abstract Object requestParamMethodArgumentResolver_resolveName(Object requestParamMethodArgumentResolver, String name, Object methodParameter, Object nativeWebRequest, Object returnObject) throws Exception;

    protected abstract Object pathVariableMethodArgumentResolver_resolveName(Object pathVariableMethodArgumentResolver, String name, Object methodParameter, Object nativeWebRequest, Object returnObject) throws Exception;

    /**
     * The bridge parameter carries the JaxBeanInfo argument from the target descriptor, and the
     * first parameter is the UnmarshallerImpl receiver.
     */
    protected abstract Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object unmarshallerHandler, Object xmlReader, Object inputSource, Object bridge, Object returnObject) throws Exception;

    /**
     * Each unmarshal0 overload has a distinct descriptor, so each input type (XMLReader with
     * InputSource here) needs its own hook and its own abstract method.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/xml/sax/XMLReader;Lorg/xml/sax/InputSource;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_inputSource(Object tag, Object unmarshallerHandler, Object xmlReader, Object inputSource, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(unmarshallerHandler, xmlReader, inputSource, bridge, returnObject);
    }

    protected abstract Object unmarshallerImpl_unmarshal0_source_impl(Object unmarshallerHandler, Object source, Object bridge, Object returnObject) throws Exception;

    /**
     * Covers the javax.xml.transform.Source overload of unmarshal0.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/transform/Source;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_source(Object tag, Object unmarshallerHandler, Object source, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_source_impl(unmarshallerHandler, source, bridge, returnObject);
    }

    protected abstract Object unmarshallerImpl_unmarshal0_node_impl(Object unmarshallerHandler, Object node, Object bridge, Object returnObject) throws Exception;

    /**
     * Covers the DOM Node overload of unmarshal0.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/w3c/dom/Node;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_node(Object tag, Object unmarshallerHandler, Object node, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_node_impl(unmarshallerHandler, node, bridge, returnObject);
    }

    protected abstract Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object unmarshallerHandler, Object xmlStreamReader, Object bridge, Object returnObject) throws Exception;

    /**
     * Covers the StAX XMLStreamReader overload of unmarshal0.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLStreamReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_xmlStreamReader(Object tag, Object unmarshallerHandler, Object xmlStreamReader, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlStreamReader_impl(unmarshallerHandler, xmlStreamReader, bridge, returnObject);
    }

    protected abstract Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object unmarshallerHandler, Object xmlEventReader, Object bridge, Object returnObject) throws Exception;

    /**
     * Covers the StAX XMLEventReader overload of unmarshal0.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLEventReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_xmlEventReader(Object tag, Object unmarshallerHandler, Object xmlEventReader, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlEventReader_impl(unmarshallerHandler, xmlEventReader, bridge, returnObject);
    }

    protected abstract Object unmarshallerImpl_unmarshal0_inputStream_impl(Object unmarshallerHandler, Object inputStream, Object bridge, Object returnObject) throws Exception;

    /**
     * Covers the InputStream overload of unmarshal0.
     */
    @ExitHookFor(override = true, method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljava/io/InputStream;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_inputStream(Object tag, Object unmarshallerHandler, Object inputStream, Object bridge, Object returnObject) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_inputStream_impl(unmarshallerHandler, inputStream, bridge, returnObject);
    }
}
