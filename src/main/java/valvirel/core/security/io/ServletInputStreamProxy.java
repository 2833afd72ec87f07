package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.Log;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * Input stream proxy handed out as the request's ServletInputStream. Besides the external XML
 * entity check, lines read with readLine are parsed as multipart form data, and each completed
 * part is sanitized; a part classified as an attack fails the read.
 */
public class ServletInputStreamProxy extends InputStreamProxy {

    private final ServletInputStreamAccessor accessor;
    private final SanitizationBackend sanitizationBackend;

    /**
     * The part being read; the parser starts a new one at each boundary after a named part.
     */
    private MultiPartData multiPartData = new MultiPartData();

    public ServletInputStreamProxy(Log log, InputStream in, DeserialBackend deserialBackend, SanitizationBackend sanitizationBackend,
            ServletInputStreamAccessor accessor, String servletInputStreamFqn) {
        super(log, in, deserialBackend, sanitizationBackend, servletInputStreamFqn);
        this.accessor = accessor;
        this.sanitizationBackend = sanitizationBackend;
    }

    @ObjectProxyMethod
    public int readLine(final byte[] b, final int off, final int len) throws IOException {
        // InputStream has no readLine, so the servlet stream's own method is invoked on the
        // wrapped stream through the accessor.
        final int read = accessor.getServletInputStream_readLine().invokeInt(in, b, off, len);
        // The entity check runs before sanitization, so its IOException stops the read even when
        // sanitization is disabled.
        ioCheck.checkLine(read, b, off, len);
        // A result of 0 or -1 adds no line, so the part being parsed is left as it is.
        if (read > 0 && sanitizationBackend.isSanitizationEnabled()) {
            // Only the filled range is copied, so the parser never sees bytes past read and is
            // unaffected when the caller reuses b.
            sanitizeMultiPartLine(Arrays.copyOfRange(b, off, off + read));
        }
        return read;
    }

    @ObjectProxyMethod
    public boolean isFinished() {
        return accessor.getServletInputStream_isFinished().invokeBoolean(in);
    }

    @ObjectProxyMethod
    public boolean isReady() {
        return accessor.getServletInputStream_isReady().invokeBoolean(in);
    }

    /**
     * Both descriptors are listed so the proxy matches the jakarta and the javax servlet APIs.
     */
    @ObjectProxyMethod({
            "setReadListener(Ljakarta/servlet/ReadListener;)V",
            "setReadListener(Ljavax/servlet/ReadListener;)V"
    })
    public void setReadListener(final Object readListener) {
        accessor.getServletInputStream_setReadListener().invoke(in, readListener);
    }

    private void sanitizeMultiPartLine(final byte[] line) throws IOException {
        final MultiPartData parsed = MultiPartDataParser.parse(multiPartData, line);
        if (parsed != multiPartData) {
            // A boundary closed the current part, so all of its content is known now.
            final MultiPartData completed = multiPartData;
            // The new part is installed before sanitizing, so after a rejected part the next
            // readLine continues with the following part.
            multiPartData = parsed;
            // Only ATTACK fails the read; any other result lets the line reach the caller.
            if (sanitize(completed) == SanitizerResult.ATTACK) {
                throw new IOException("A payload has been classified as malicious");
            }
        }
    }

    /**
     * Parameter parts are sanitized value by value, file parts as the text of their content.
     */
    private SanitizerResult sanitize(final MultiPartData part) {
        // The URI of the current servlet event, passed along for the logged event.
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
        if (part.isParamType()) {
            final List<String> values = part.getParamValues();
            return sanitizationBackend.logAndSanitize(values.toArray(new String[0]),
                    LoggingDetails.multipartFormDataParameter(part.getName()), uri);
        }
        if (part.isFileType()) {
            // new String decodes with the platform default charset, so non-ASCII file content
            // depends on that charset.
            return sanitizationBackend.logAndSanitize(new String(part.getFileData()),
                    LoggingDetails.multipartFormDataFile(part.getFilename()), uri);
        }
        // A part that is neither a parameter nor a file is passed without sanitizing.
        return SanitizerResult.SAFE;
    }
}
