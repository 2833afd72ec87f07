package valvirel.core.security.io;

import java.io.BufferedReader;
import java.io.IOException;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;

/**
 * Reader proxy handed out as a BufferedReader, as ServletRequest.getReader returns one; whole
 * lines are checked as they are read.
 */
public class BufferedReaderProxy extends ReaderProxy {

    private static final String BUFFERED_READER_FQCN = "java/io/BufferedReader";

    private final BufferedReader bufferedReader;

    public BufferedReaderProxy(BufferedReader reader, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        super(reader, deserialBackend, sanitizationBackend, BUFFERED_READER_FQCN);
        // This is the same object passed to super, kept with its BufferedReader type so that
        // readLine can be called on it.
        this.bufferedReader = reader;
    }

    /**
     * The line is checked without its terminator; null at the end of the stream completes the
     * check.
     */
    @ObjectProxyMethod
    public String readLine() throws IOException {
        final String line = bufferedReader.readLine();
        // The check runs before the caller gets the line. An IOException from reading skips it.
        ioCheck.checkLine(line);
        return line;
    }
}
