package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Provide access to the byte writing methods of JSP writers implementing
 * {@code weblogic.servlet.jsp.ByteWriter}.
 */
public class ByteWriterAccess extends Access
{
	private static ByteWriterAccess access;

	/**
	 * Throws on null or on a second install before the assignment below, so the first
	 * implementation stays in place.
	 */
	public static void install(ByteWriterAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static ByteWriterAccess get()
	{
		return access;
	}

	/**
	 * Resolved from the loader of each writer, since the interface is only present in the server.
	 */
	private final MegamorphicMethod<Void> write_bytes
		= new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V");

	/**
	 * Takes a ByteBuffer and a String and returns void; the buffer is passed as a plain Object.
	 */
	private final MegamorphicMethod<Void> write_byteBuffer
		= new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V");

	/**
	 * Takes a String and a boolean and returns void.
	 */
	private final MegamorphicMethod<Void> setInitCharacterEncoding
		= new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.setInitCharacterEncoding(Ljava/lang/String;Z)V");

	/**
	 * The bytes are the encoded form of str; either may be null.
	 */
	public void write(Object byteWriter, byte[] bytes, String str) throws IOException
	{
		write_bytes.invoke(byteWriter, bytes, str);
	}

	public void write(Object byteWriter, Object byteBuffer, String str) throws IOException
	{
		write_byteBuffer.invoke(byteWriter, byteBuffer, str);
	}

	public void setInitCharacterEncoding(Object byteWriter, String encoding, boolean ignore)
	{
		setInitCharacterEncoding.invoke(byteWriter, encoding, ignore);
	}
}
