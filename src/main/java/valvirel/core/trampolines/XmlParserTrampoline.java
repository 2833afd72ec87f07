/*
 * Routes intercepted XML input calls to one subclass instance. Static entry points, each annotated
 * with the internal name and descriptor of a JDK method, forward their arguments to matching
 * abstract _impl methods on the instance stored in impl. The first subclass constructed registers
 * itself there, so one must exist before any entry point runs, or dereferencing impl fails with a
 * NullPointerException. Exit-hook entry points receive tag, ref and arg. Invoke-hook entry points
 * receive the target object followed by the original call's arguments.
 */
package valvirel.core.trampolines;

import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

public abstract class XmlParserTrampoline extends BootstrapTrampoline {

  /**
   * Shared by every static entry point and never reset.
   */
  private static XmlParserTrampoline impl = null;

  protected XmlParserTrampoline() {
    // Only the first instance registers; any later subclass instance is built but never receives
    // calls.
    if (impl == null) impl = this;
  }

  protected abstract Object inputSource_getCharacterStream_impl(Object ref, Object arg);

  protected abstract Object streamSource_getReader_impl(Object ref, Object arg);

  protected abstract Object inputSource_getByteStream_impl(Object ref, Object arg);

  protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, Object inputStream);

  protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, String systemId, Object inputStream);

  protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, Object inputStream, String encoding);

  protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader);

  protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, String systemId, Object reader);

  protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader, String encoding);

  /**
   * Exit hooks drop tag, pass only ref and arg on, and return whatever the implementation returns.
   */
  @ExitHookFor(override = true, method = "org/xml/sax/InputSource.getCharacterStream()Ljava/io/Reader;")
  public static Object inputSource_getCharacterStream(Object tag, Object ref, Object arg) {
    return impl.inputSource_getCharacterStream_impl(ref, arg);
  }

  @ExitHookFor(override = true, method = "javax/xml/transform/stream/StreamSource.getReader()Ljava/io/Reader;")
  public static Object streamSource_getReader(Object tag, Object ref, Object arg) {
    return impl.streamSource_getReader_impl(ref, arg);
  }

  @ExitHookFor(override = true, method = "org/xml/sax/InputSource.getByteStream()Ljava/io/InputStream;")
  public static Object inputSource_getByteStream(Object tag, Object ref, Object arg) {
    return impl.inputSource_getByteStream_impl(ref, arg);
  }

  /**
   * Invoke hooks pass the factory as ref, followed by the original arguments in descriptor order.
   */
  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object ref, Object inputStream) {
    return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(ref, inputStream);
  }

  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object ref, String systemId, Object inputStream) {
    return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(ref, systemId, inputStream);
  }

  /**
   * This differs from the systemId overload only in argument order: here the stream comes before
   * the String, matching the descriptor above.
   */
  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object ref, Object inputStream, String encoding) {
    return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(ref, inputStream, encoding);
  }

  /**
   * The Reader overloads mirror the InputStream ones and forward to the _reader_impl variants.
   */
  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_reader(Object ref, Object reader) {
    return impl.xmlInputFactory_createXMLStreamReader_reader_impl(ref, reader);
  }

  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_reader(Object ref, String systemId, Object reader) {
    return impl.xmlInputFactory_createXMLStreamReader_reader_impl(ref, systemId, reader);
  }

  @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
  public static Object xmlInputFactory_createXMLStreamReader_reader(Object ref, Object reader, String encoding) {
    return impl.xmlInputFactory_createXMLStreamReader_reader_impl(ref, reader, encoding);
  }
}
