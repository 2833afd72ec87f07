/*
 * Counts the bytes taken from the wrapped stream while the backend reports object deserialization
 * as active, and asks the backend to log a DoS event once the configured maximum is reached.
 * Single-byte reads, block reads and skips all add to the running total and then call
 * checkMaxBytesRead. mark and reset save and restore that total alongside the wrapped stream's own
 * mark, so bytes that are read again are not counted twice. Outside active deserialization, bytes
 * pass through without being counted.
 */
package valvirel.core.deserial;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Filter input stream that captures information about the bytes being read and logs a DoS message through
 * the {@link DeserialBackend} if it reaches the maximum bytes allowed to read.
 *
 */
public class DeserialFilterInputStream extends FilterInputStream {

	private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;
	
	// ---- Instance Fields ------------------------------------------------------------------------------------------

	private final boolean isDebug;
	private final DeserialBackend deserialBackend;
	private final DeserialConfiguration deserialConfiguration;

	/**
	 * Running count of consumed bytes; it only moves while deserialization is active, and reset
	 * can move it back to the saved mark.
	 */
	long totalBytesRead;
	/**
	 * Holds -1 until mark is called during active deserialization; after that it holds the count
	 * at the time of marking.
	 */
	long mark;
	/**
	 * Set once the backend accepts the DoS log, so later reads past the limit do not log again.
	 */
	boolean dosLogMessageLogged = false;
	
	// ---- Constructors ---------------------------------------------------------------------------------------------
	
	public DeserialFilterInputStream(
			boolean isDebug, 
			InputStream in, 
			DeserialBackend deserialBackend,
			DeserialConfiguration deserialConfiguration) {
		
		super(in);

		this.isDebug = isDebug;
		this.deserialBackend = deserialBackend;
		this.deserialConfiguration = deserialConfiguration;
		totalBytesRead = 0;
		mark = -1;
	}
	
	// ---- Public Methods -------------------------------------------------------------------------------------------
	
	@Override
	public int read() throws IOException {
		int byteValue = super.read();
		if (deserialBackend.isObjectDeserializationActive()) {
			// A value of -1 is end of stream and adds nothing to the count.
			if (byteValue != -1) {
				totalBytesRead++;
				checkMaxBytesRead();
			} else {
				if (isDebug) {
					VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
				}
			}
		}
		return byteValue;
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		int newBytesRead = super.read(buf, offset, length);
		if (deserialBackend.isObjectDeserializationActive()) {
			if (newBytesRead != -1) {
				// Adds the bytes actually returned, which can be fewer than length; for example,
				// 1000 counted plus a 512-byte read gives 1512 before the limit check.
				totalBytesRead += newBytesRead;
				checkMaxBytesRead();
			} else {
				if (isDebug) {
					VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
				}
			}
		}
		return newBytesRead;
	}
	
	@Override
	public void close() throws IOException {
		if (isDebug) {
			VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
		}
		super.close();
	}
	
	@Override
	public long skip(long n) throws IOException {
		// Calls the wrapped stream directly and counts the bytes it reports as skipped, which may
		// be fewer than n, as consumed.
		long result = in.skip(n);
		if (deserialBackend.isObjectDeserializationActive()) {
			totalBytesRead += result;
			checkMaxBytesRead();
		}
		return result;
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		if (deserialBackend.isObjectDeserializationActive()) {
			// For example, marking at 300, reading 200 more (500) and then calling reset brings
			// the count back to 300.
			mark = totalBytesRead;	
		}
	}
	
	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		if (deserialBackend.isObjectDeserializationActive()) {
			totalBytesRead = mark;
		}
	}
	
	// ---- Private Methods ------------------------------------------------------------------------------------------
	
	void checkMaxBytesRead() {
		if (!deserialConfiguration.hasMaximumBytesReadReached(totalBytesRead)) {
			return;
		}
		// The flag is only set when logDosForMaxBytesRead returns true, so a false return lets the
		// next read past the limit try again.
		if (!dosLogMessageLogged && deserialBackend.logDosForMaxBytesRead(totalBytesRead)) {
			dosLogMessageLogged = true;
		}
	}

}
