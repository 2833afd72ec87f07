package valvirel.core.access;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Provide access to {@code java.nio.ByteBuffer} methods.
 */
public class ByteBufferAccess extends Access
{
	/**
	 * Null until install runs, so get returns null before then.
	 */
	private static ByteBufferAccess access;

	public static void install(ByteBufferAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static ByteBufferAccess get()
	{
		return access;
	}

	/**
	 * The position and array methods are called through Buffer, whose signatures are the same on
	 * every Java version.
	 */
	public int remaining(Object byteBuffer)
	{
		// remaining is limit minus position; for example, limit 10 and position 4 give 6.
		return ((Buffer) byteBuffer).remaining();
	}

	public boolean hasArray(Object byteBuffer)
	{
		return ((Buffer) byteBuffer).hasArray();
	}

	public int position(Object byteBuffer)
	{
		return ((Buffer) byteBuffer).position();
	}

	public void position(Object byteBuffer, int newPosition)
	{
		((Buffer) byteBuffer).position(newPosition);
	}

	/**
	 * Throws when the buffer has no accessible array, so callers check hasArray first.
	 */
	public int arrayOffset(Object byteBuffer)
	{
		return ((Buffer) byteBuffer).arrayOffset();
	}

	public Object array(Object byteBuffer)
	{
		return ((Buffer) byteBuffer).array();
	}

	/**
	 * Copies dst.length bytes from the current position and advances the position by as many.
	 */
	public void get(Object byteBuffer, byte[] dst)
	{
		((ByteBuffer) byteBuffer).get(dst);
	}
}
