package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.Log;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyImpl;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.check.ExternalXmlEntityIOCheck;

/**
 * Proxy over an input stream that hands every byte read to the external XML entity check before
 * the reader sees it. When the check rejects the content, the read fails with the check's
 * IOException, so the XML parser reading the stream stops.
 */
public class InputStreamProxy extends ObjectProxy {

    /**
     * Internal name form, with slashes rather than dots; subclasses pass their own super type in
     * the same form.
     */
    private static final String INPUT_STREAM_FQCN = "java/io/InputStream";

    protected final InputStream in;
    protected final ExternalXmlEntityIOCheck ioCheck;

    public InputStreamProxy(Log log, Object inputStream, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend) {
        this(log, inputStream, deserialBackend, sanitizationBackend, INPUT_STREAM_FQCN);
    }

    /**
     * The generated proxy extends superClassFqcn, resolved in the loader of the wrapped stream, so
     * a subclass can hand out a more specific stream type.
     */
    protected InputStreamProxy(Log log, Object inputStream, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend,
            String superClassFqcn) {
        super(inputStream, superClassFqcn, ObjectProxy.NO_SUPER_INTERFACES);
        // The cast fails here, at construction, for an object that is not an InputStream, so no
        // proxy exists without a stream to forward to.
        this.in = (InputStream) inputStream;
        // Each proxy gets its own check instance, so whatever the check keeps between calls
        // belongs to this one stream.
        this.ioCheck = new ExternalXmlEntityIOCheck(deserialBackend);
    }

    /**
     * True for the stream handed out by an InputStreamProxy or one of its subclasses.
     */
    public static boolean isInstanceOfInputStreamProxy(Object obj) {
        return obj instanceof ObjectProxyImpl && ((ObjectProxyImpl) obj).getProxy() instanceof InputStreamProxy;
    }

    @ObjectProxyMethod
    public int read() throws IOException {
        // The check receives the byte value itself, or -1 at the end of the stream.
        final int b = in.read();
        ioCheck.check(b);
        return b;
    }

    @ObjectProxyMethod
    public int read(final byte[] b) throws IOException {
        // Delegates to the ranged read so whole-array reads pass the same check; a null array
        // throws NullPointerException on b.length.
        return read(b, 0, b.length);
    }

    @ObjectProxyMethod
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = in.read(b, off, len);
        // The returned count goes with the range because only the first read bytes from off are
        // new, and read is -1 at end of stream.
        ioCheck.check(read, b, off, len);
        return read;
    }

    /**
     * Skipped bytes reach neither the reader nor the check.
     */
    @ObjectProxyMethod
    public long skip(final long n) throws IOException {
        return in.skip(n);
    }

    @ObjectProxyMethod
    public int available() throws IOException {
        return in.available();
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        in.close();
    }

    @ObjectProxyMethod
    public void mark(final int readlimit) {
        // mark and reset go to the wrapped stream, so bytes read again after reset pass through
        // the check a second time.
        in.mark(readlimit);
    }

    @ObjectProxyMethod
    public void reset() throws IOException {
        in.reset();
    }

    @ObjectProxyMethod
    public boolean markSupported() {
        return in.markSupported();
    }
}
