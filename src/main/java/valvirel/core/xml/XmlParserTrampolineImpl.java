/*
 * Implements trampoline hooks for XML input sources and StAX reader factories so character and
 * byte streams are handed to the parser through wrapping proxies. When the deserialization backend
 * reports external XML as enabled, each hook wraps the incoming Reader or InputStream in a
 * ReaderProxy or InputStreamProxy built from the backends. The getter hooks return the stream,
 * wrapped or not, while the createXMLStreamReader hooks pass it with their other arguments
 * unchanged to XMLParserAccess, which builds the actual reader. Streams are typed as Object
 * throughout and are only recognised through the proxy classes' own instance checks. A null stream
 * or one that is already a proxy is passed through untouched, so no stream is wrapped twice.
 */
package valvirel.core.xml;

import valvirel.core.access.XMLParserAccess;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.Log;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;

public class XmlParserTrampolineImpl
        extends XmlParserTrampoline {

    private final Log log;
    private final DeserialBackend deserialBackend;
    private final SanitizationBackend sanitizationBackend;

    public XmlParserTrampolineImpl(Log log, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        this.log = log;
        this.deserialBackend = deserialBackend;
        this.sanitizationBackend = sanitizationBackend;
    }

    /**
     * The proxy gets both backends, and getImpl supplies the object that is returned in place of
     * the original reader.
     */
    private Object makeReaderProxy(Object reader) {
        return new ReaderProxy(reader, deserialBackend, sanitizationBackend).getImpl();
    }

    /**
     * The ref argument is not used here; only the reader is replaced, and only when
     * shouldUseSecureProxy agrees.
     */
    @Override
    protected Object inputSource_getCharacterStream_impl(Object ref, Object reader) {
        if (shouldUseSecureProxy(reader)) {
            reader = makeReaderProxy(reader);
        }
        return reader;
    }

    @Override
    protected Object streamSource_getReader_impl(Object ref, Object reader) {
        if (shouldUseSecureProxy(reader)) {
            reader = makeReaderProxy(reader);
        }
        return reader;
    }

    /**
     * Unlike the reader proxy, the input stream proxy also receives the log.
     */
    private Object makeInputStreamProxy(Object inputStream) {
        return new InputStreamProxy(log, inputStream, deserialBackend, sanitizationBackend).getImpl();
    }

    @Override
    protected Object inputSource_getByteStream_impl(Object ref, Object inputStream) {
        if (shouldUseSecureProxy(inputStream)) {
            inputStream = makeInputStreamProxy(inputStream);
        }
        return inputStream;
    }



    /**
     * The stream is wrapped before delegating, so the reader built by XMLParserAccess consumes its
     * bytes through the proxy rather than from the original stream.
     */
    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, Object inputStream) {
        if (shouldUseSecureProxy(inputStream)) {
            inputStream = makeInputStreamProxy(inputStream);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, inputStream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, String systemId,
            Object inputStream) {
        if (shouldUseSecureProxy(inputStream)) {
            inputStream = makeInputStreamProxy(inputStream);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, systemId, inputStream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, Object inputStream,
            String encoding) {
        if (shouldUseSecureProxy(inputStream)) {
            inputStream = makeInputStreamProxy(inputStream);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, inputStream, encoding);
    }



    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader) {
        if (shouldUseSecureProxy(reader)) {
            reader = makeReaderProxy(reader);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, String systemId, Object reader) {
        if (shouldUseSecureProxy(reader)) {
            reader = makeReaderProxy(reader);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, systemId, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader, String encoding) {
        if (shouldUseSecureProxy(reader)) {
            reader = makeReaderProxy(reader);
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, reader, encoding);
    }

    /**
     * The backend flag is read on every call rather than cached, so each hook follows the current
     * setting at the moment it runs.
     */
    private boolean shouldUseSecureProxy(Object obj) {
        // Only instantiate a proxy if external XML is enabled
        // and the stream is neither null nor already a [Reader/InputStream]Proxy.
        return deserialBackend.isExternalXmlEnabled()
                && !isNullOrIsSecureProxyClass(obj);
    }

    /**
     * Both proxy kinds are checked whatever the hook, so a stream that one hook has already
     * returned as a proxy is not wrapped again if it reaches another hook.
     */
    private static boolean isNullOrIsSecureProxyClass(Object obj) {
        return obj == null
                || InputStreamProxy.isInstanceOfInputStreamProxy(obj)
                || ReaderProxy.isInstanceOfReaderProxy(obj);
    }

}
