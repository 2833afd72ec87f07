package valvirel.core.security.check;

import java.io.IOException;

/**
 * IOChecks are used by the core marshaling/deserialization process to check for potential system risks prior to
 * entity information being parsed.
 */
abstract class IOCheck {

	/**
	 * This matches the -1 returned by InputStream and Reader reads at end of stream.
	 */
	protected static final int END_OF_STREAM = -1;

	/**
	 * Use this method to apply whatever check this class implements to the currently-available content.
	 * @throws IOException Check may throw IOException to prevent further reading from the stream.
	 */
	abstract void performSecurityCheck() throws IOException;

	/**
	 * Check the provided number of bytes read.<br>
	 * If available data is not deemed undeterminate, the check may call {@link #performSecurityCheck() the security
	 * check} immediately, otherwise it should accumulate information until it can decide what to make out of it.<br><br>
	 * If {@link #hasStreamEnded(int)} returns true, {@link #performSecurityCheck()} should be called.
	 * @param	numBytesRead	number of bytes read from the stream.
	 */
	abstract void check(int numBytesRead) throws IOException;

	/**
	 * Check the provided number of characters read.<br>
	 * If there are enough characters to parse, the check may call {@link #performSecurityCheck() the security
	 * check} immediately, otherwise it should accumulate information until it can decide what to make out of it.<br><br>
	 * If {@link #hasStreamEnded(int)} returns true, {@link #performSecurityCheck()} should be called.
	 * @param	numCharsRead	number of characters read from the stream
	 * @param	cbuf	buffer containing characters read from the stream
	 * @param	off		starting point in char buffer where new characters are available
	 * @param	len		number of characters available in the owner array.
	 */
	abstract void check(int numCharsRead, char[] cbuf, int off, int len) throws IOException;

	/**
	 * Check the provided string.<br>
	 * If {@link #hasStreamEnded(String)} returns true, {@link #performSecurityCheck()} should be called.
	 * @param line	string read from the stream
	 */
	abstract void checkLine(String line) throws IOException;

	/**
	 * Check the provided number of bytes in the given buffer.<br>
	 * If there are enough bytes to parse, the check may call {@link #performSecurityCheck() the security
	 * check} immediately, otherwise it should accumulate information until it can decide what to make out of it.<br><br>
	 * If {@link #hasStreamEnded(int)} returns true, {@link #performSecurityCheck()} should be called.
	 * @param	numBytesRead	number of bytes read from the stream
	 * @param	b	buffer containing bytes read from the stream
	 * @param	off		starting point in buffer where new bytes are available
	 * @param	len		number of bytes available in the given array.
	 */
	abstract void check(int numBytesRead, byte[] b, int off, int len) throws IOException;

	/**
	 * Check the number of bytes from the given buffer as a line.<br>
	 * If there are enough bytes to parse, the check may call {@link #performSecurityCheck() the security
	 * check} immediately.
	 * @param	portionLength	number of bytes that correspond to a line to check
	 * @param	b	buffer containing bytes read from the stream
	 * @param	off		starting point in buffer where new bytes are available
	 * @param	len		number of bytes available in the given array.
	 */
	abstract void checkLine(int portionLength, byte[] b, int off, int len) throws IOException;

	/**
	 * Only -1 counts as the end. A zero-length read is treated as data.
	 */
	protected static boolean hasStreamEnded(int noOfBytesRead) {
		return END_OF_STREAM == noOfBytesRead;
	}

	/**
	 * This matches readLine returning null at end of stream.
	 */
	protected static boolean hasStreamEnded(String line) {
		return null == line;
	}
}
