/*
 * Creates StAX stream readers from an XMLInputFactory passed as a plain Object, using one
 * dispatcher per createXMLStreamReader overload. A single instance sits in a static holder that
 * install sets after calling checkInstall and that get returns. Each public method forwards its
 * arguments unchanged to the dispatcher matching their types and order.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Provide access to {@code javax.xml.stream.XMLInputFactory} methods.
 */
public class XMLParserAccess extends Access
{
	private static XMLParserAccess access;

	public static void install(XMLParserAccess impl)
	{
		checkInstall(access, impl);
        access = impl;
	}

	public static XMLParserAccess get()
	{
		return access;
	}

	/**
	 * Each dispatcher names one overload by its JVM descriptor, for example
	 * (Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader; takes one InputStream and returns
	 * an XMLStreamReader. The raw MegamorphicMethod type makes invoke results plain Objects.
	 */
	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_inputStream
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;");

	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_string_inputStream
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;");

	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_inputStream_string
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;");

	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_reader
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;");

	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_string_reader
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;");

	final MegamorphicMethod xmlInputFactory_createXMLStreamReader_reader_string
		= new MegamorphicMethod<>("javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;");

	/**
	 * The three InputStream methods share one name and differ only in where the String sits, which
	 * decides the dispatcher used.
	 */
	public Object xmlInputFactory_createXMLStreamReader_inputStream(Object xmlInputFactory, Object inputStream)
	{
		return xmlInputFactory_createXMLStreamReader_inputStream.invoke(xmlInputFactory, inputStream);
	}

	/**
	 * With the String before the stream, the call goes to the (String, InputStream) descriptor,
	 * whose first argument the StAX API treats as a system id.
	 */
	public Object xmlInputFactory_createXMLStreamReader_inputStream(Object xmlInputFactory, String string, Object inputStream)
	{
		return xmlInputFactory_createXMLStreamReader_string_inputStream.invoke(xmlInputFactory, string, inputStream);
	}

	/**
	 * With the String after the stream, the call goes to the (InputStream, String) descriptor,
	 * whose String the StAX API treats as the encoding.
	 */
	public Object xmlInputFactory_createXMLStreamReader_inputStream(Object xmlInputFactory, Object inputStream, String string)
	{
		return xmlInputFactory_createXMLStreamReader_inputStream_string.invoke(xmlInputFactory, inputStream, string);
	}

	/**
	 * The Reader methods mirror the stream ones; swapping the String and reader arguments selects
	 * a different descriptor.
	 */
	public Object xmlInputFactory_createXMLStreamReader_reader(Object xmlInputFactory, Object reader)
	{
		return xmlInputFactory_createXMLStreamReader_reader.invoke(xmlInputFactory, reader);
	}

	public Object xmlInputFactory_createXMLStreamReader_reader(Object xmlInputFactory, String string, Object reader)
	{
		return xmlInputFactory_createXMLStreamReader_string_reader.invoke(xmlInputFactory, string, reader);
	}

	public Object xmlInputFactory_createXMLStreamReader_reader(Object xmlInputFactory, Object reader, String string)
	{
		return xmlInputFactory_createXMLStreamReader_reader_string.invoke(xmlInputFactory, reader, string);
	}
}
