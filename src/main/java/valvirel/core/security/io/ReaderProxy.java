package valvirel.core.security.io;

import java.io.IOException;
import java.io.Reader;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.check.ExternalXmlEntityIOCheck;

/**
 * Proxy over a character reader that hands every character read to the external XML entity check
 * before the reader's caller sees it. When the check rejects the content, the read fails with the
 * check's IOException.
 */
public class ReaderProxy extends ObjectProxy {

    /**
     * Internal name form, with slashes rather than dots; subclasses pass their own super type in
     * the same form.
     */
    private static final String READER_FQCN = "java/io/Reader";

    protected final Reader reader;
    protected final ExternalXmlEntityIOCheck ioCheck;

    public ReaderProxy(Object reader, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        this(reader, deserialBackend, sanitizationBackend, READER_FQCN);
    }

    /**
     * The generated proxy is allocated without running a constructor, so every method of the
     * super type that uses the reader's own state is forwarded here.
     */
    protected ReaderProxy(Object reader, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend, String superClassFqcn) {
        super(reader, superClassFqcn, ObjectProxy.NO_SUPER_INTERFACES);
        // The cast fails here, at construction, for an object that is not a Reader.
        this.reader = (Reader) reader;
        this.ioCheck = new ExternalXmlEntityIOCheck(deserialBackend);
    }

    /**
     * True for the reader handed out by a ReaderProxy or one of its subclasses.
     */
    public static boolean isInstanceOfReaderProxy(Object obj) {
        return obj instanceof ObjectProxyImpl && ((ObjectProxyImpl) obj).getProxy() instanceof ReaderProxy;
    }

    @ObjectProxyMethod
    public int read() throws IOException {
        // A single character is checked as a one-character block, so characters above 0xFF keep
        // their value.
        final int c = reader.read();
        if (c == -1) {
            // End of stream reaches the check as a count of -1 with no characters, the same count
            // a block read passes at end of stream.
            ioCheck.check(-1, (char[]) null, 0, 0);
        } else {
            // Past the -1 test read returns 0 to 0xFFFF, so the cast to char loses nothing.
            ioCheck.check(1, new char[] { (char) c }, 0, 1);
        }
        return c;
    }

    @ObjectProxyMethod
    public int read(final char[] cbuf) throws IOException {
        // Delegates to the ranged read so whole-array reads pass the same check; a null array
        // throws NullPointerException on cbuf.length.
        return read(cbuf, 0, cbuf.length);
    }

    @ObjectProxyMethod
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        final int read = reader.read(cbuf, off, len);
        // The returned count goes with the range because only the first read characters from off
        // are new, and read is -1 at end of stream.
        ioCheck.check(read, cbuf, off, len);
        return read;
    }

    /**
     * Skipped characters reach neither the caller nor the check.
     */
    @ObjectProxyMethod
    public long skip(final long n) throws IOException {
        return reader.skip(n);
    }

    @ObjectProxyMethod
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @ObjectProxyMethod
    public boolean markSupported() {
        return reader.markSupported();
    }

    @ObjectProxyMethod
    public void mark(final int readAheadLimit) throws IOException {
        // Characters read again after reset pass through the check a second time, since every read
        // is checked.
        reader.mark(readAheadLimit);
    }

    @ObjectProxyMethod
    public void reset() throws IOException {
        reader.reset();
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        reader.close();
    }
}
