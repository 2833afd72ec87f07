/*
 * Writes a byte array to a JSP writer of the server's extra writer interface; the single installed
 * implementation is fetched with get.
 */
package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Provide access to the byte writing method of JSP writers implementing
 * {@code com.evermind.server.http.JspCommonExtraWriter}.
 */
public class JspCommonExtraWriterAccess extends Access
{
	private static JspCommonExtraWriterAccess access;

	public static void install(JspCommonExtraWriterAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static JspCommonExtraWriterAccess get()
	{
		return access;
	}

	/**
	 * Named by a string symbol, so this class loads even where that interface is absent.
	 */
	private final MegamorphicMethod<Void> write_bytes
		= new MegamorphicMethod<>("com/evermind/server/http/JspCommonExtraWriter.write([B)V");

	public void write(Object jspWriter, byte[] bytes) throws IOException
	{
		write_bytes.invoke(jspWriter, bytes);
	}
}
