/*
 * Wraps a servlet output stream in an ObjectProxy so that each print, println and write first
 * passes through the HTML lexer verifier inherited from ServletOutputVerifier. The original call
 * reaches the real stream only when its verify step returns true. When the lexer rewrites data,
 * the base class emits the rewritten text through writeString and the original call is skipped;
 * when it reports a syntax mutation, the stream is closed and an IOException is passed to
 * UnsafeUtils.throwException. Typed print and println calls go to the wrapped object through
 * ServletOutputStreamAccessor handles, while byte writes, flush and close use it directly as an
 * OutputStream, and CRLF serves as the line separator.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.accessors.ServletOutputStreamAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

public final class ServletOutputStreamProxy extends ServletOutputVerifier
{
    private static final String CRLF = "\r\n";

    private final OutputStream sos;
    private final ServletOutputStreamAccessor accessor;

    ServletOutputStreamProxy(
            final boolean isDebug,
            final String contentType,
            final Object servletOutputStream,
            final XssBackend xssBackend,
            final HttpRuleService httpRuleService,
            final TaintingService taintingService,
            final boolean bufferlessLexing,
            final ReloadableValue<String> byteEncodingCharset,
            final ReloadableValue<Boolean> disableByteLexing,
            final ReloadableValue<Boolean> disableNonASCIILexing,
            final ServletApiVersion servletApiVersion,
            final ServletOutputStreamAccessor servletOutputStreamAccessor,
            final StringDataWrapperFactory stringDataWrapperFactory) {
        // The proxied type name comes from the API version, so a namespace prefix of javax yields
        // javax.servlet.ServletOutputStream.
        super(
            isDebug,
            contentType,
            servletOutputStream,
            servletApiVersion.namespacePrefix + ".servlet.ServletOutputStream",
            ObjectProxy.NO_SUPER_INTERFACES,
            CRLF,
            xssBackend,
            httpRuleService,
            taintingService,
            bufferlessLexing,
            byteEncodingCharset,
            disableByteLexing,
            disableNonASCIILexing,
            stringDataWrapperFactory);
        // The wrapped object must be an OutputStream; any other type fails here with a
        // ClassCastException while the proxy is being built.
        this.sos = (OutputStream) servletOutputStream;
        this.accessor = servletOutputStreamAccessor;
    }

    @Override
    protected void writeString(final String str) {
        try {
            // A null string is written as the text null, which is the same text that
            // verify(String.valueOf(str)) checks.
            final String outString = (str == null) ? "null" : str;
            final int len = outString.length();
            for(int i = 0; i < len; ++i){
                final char c = outString.charAt(i);
                // Each char goes through OutputStream.write(int), so only its low eight bits reach
                // the stream.
                sos.write(c);
            }
        } catch (IOException e) {
            UnsafeUtils.throwException(e);
        }
    }

    @Override
    protected CheckedResult checkResult(
            final Result result,
            final boolean newLine)
    {
        // The base class has already closed the stream when it returns DENIED.
        final CheckedResult checkedResult = super.checkResult(result, newLine);
        if(checkedResult.isDenied())
            //noinspection ThrowableResultOfMethodCallIgnored
            UnsafeUtils.throwException(new IOException());
        return checkedResult;
    }

    @Override
    protected void closeWriterOrStream() {
        // Used on the denial path, so a failure to close is only logged at debug level and does
        // not replace the denial.
        try { sos.close(); } catch (Exception e) { VMLog.debug(LogCategory.SERVLET, e); }
    }

    @Override
    public Object getServletOutput() {
        return sos;
    }


    @ObjectProxyMethod
    public boolean isReady() {
        // Pass-through with no verification, because no output is produced.
        return accessor.getIsReady().invokeBoolean(sos);
    }

    @ObjectProxyMethod
    public void print(final boolean b) throws IOException {
        if( verify(String.valueOf(b)) )
            accessor.getPrintBoolean().invoke(sos, b);
    }

    @ObjectProxyMethod
    public void print(final char c) throws IOException {
        if( verify(c) )
            accessor.getPrintChar().invoke(sos, c);
    }

    @ObjectProxyMethod
    public void print(final double d) throws IOException {
        if( verify(String.valueOf(d)) )
            accessor.getPrintDouble().invoke(sos, d);
    }

    @ObjectProxyMethod
    public void print(final float f) throws IOException {
        if( verify(String.valueOf(f)) )
            accessor.getPrintFloat().invoke(sos, f);
    }

    @ObjectProxyMethod
    public void print(final int i) throws IOException {
        if( verify(String.valueOf(i)) )
            accessor.getPrintInt().invoke(sos, i);
    }

    @ObjectProxyMethod
    public void print(final long l) throws IOException {
        if( verify(String.valueOf(l)) )
            accessor.getPrintLong().invoke(sos, l);
    }

    @ObjectProxyMethod
    public void print(final String str) throws IOException {
        // String.valueOf turns a null argument into the text null, so the lexer sees the same text
        // that gets printed.
        if( verify(String.valueOf(str)) )
            accessor.getPrintString().invoke(sos, str);
    }

    @ObjectProxyMethod
    public void println() throws IOException {
        // Only the separator is verified, with the same CRLF check that every println overload
        // relies on.
        if( verifyLineSeparator() )
            accessor.getPrintln().invoke(sos);
    }

    @ObjectProxyMethod
    public void println(final boolean b) throws IOException {
        if( verifyln(String.valueOf(b)) )
            accessor.getPrintlnBoolean().invoke(sos, b);
    }

    @ObjectProxyMethod
    public void println(final char c) throws IOException {
        if( verifyln(c) )
            accessor.getPrintlnChar().invoke(sos, c);
    }

    @ObjectProxyMethod
    public void println(final double d) throws IOException {
        if( verifyln(String.valueOf(d)) )
            accessor.getPrintlnDouble().invoke(sos, d);
    }

    @ObjectProxyMethod
    public void println(final float f) throws IOException {
        if( verifyln(String.valueOf(f)) )
            accessor.getPrintlnFloat().invoke(sos, f);
    }

    @ObjectProxyMethod
    public void println(final int i) throws IOException {
        if( verifyln(String.valueOf(i)) )
            accessor.getPrintlnInt().invoke(sos, i);
    }

    @ObjectProxyMethod
    public void println(final long l) throws IOException {
        if( verifyln(String.valueOf(l)) )
            accessor.getPrintlnLong().invoke(sos, l);
    }

    @ObjectProxyMethod
    public void println(final String str) throws IOException {
        if( verifyln(String.valueOf(str)) )
            accessor.getPrintlnString().invoke(sos, str);
    }

    /**
     * The two descriptors name the jakarta and the javax WriteListener types, and the Object
     * parameter lets this one method serve both.
     */
    @ObjectProxyMethod({
            "setWriteListener(Ljakarta/servlet/WriteListener;)V",
            "setWriteListener(Ljavax/servlet/WriteListener;)V"
    })
    public void setWriteListener(final Object writeListener) {
        accessor.getSetWriteListener().invoke(sos, writeListener);
    }

    @ObjectProxyMethod
    public void write(final byte[] buf) throws IOException {
        if( verify(buf) )
            sos.write(buf);
    }

    @ObjectProxyMethod
    public void write(final byte[] buf, final int off, final int len) throws IOException {
        if( verify(buf, off, len) )
            sos.write(buf, off, len);
    }

    @ObjectProxyMethod
    public void write(final int i) throws IOException {
        // Verified as a char made from the low 8 bits, which are the only bits the stream itself
        // writes.
        if( verify((char) (i & 0xFF)) )
            sos.write(i);
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        sos.flush();
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        // Verification is switched off before the underlying stream is closed.
        verifier.disableVerification();
        sos.close();
    }

    private boolean verify(final String str) throws IOException {
        return checkResult(verifier.verify(str), NO_NEWLINE).isAllowed();
    }

    private boolean verify(final char c) throws IOException {
        return checkResult(verifier.verify(c), NO_NEWLINE).isAllowed();
    }

    private boolean verify(final byte[] b) throws IOException {
        return checkResult(verifier.verify(b), NO_NEWLINE).isAllowed();
    }

    private boolean verify(final byte[] b, final int start, final int end) throws IOException {
        return checkResult(verifier.verify(b, start, end), NO_NEWLINE).isAllowed();
    }

    /**
     * NO_NEWLINE is passed here so that checking the separator never asks for another separator to
     * be written.
     */
    @Override
    protected boolean verifyLineSeparator() {
        return checkResult(verifier.verify(CRLF), NO_NEWLINE).isAllowed();
    }

    /**
     * Delegates to the base verifyln, which checks the value with a trailing newline and then
     * handles the separator.
     */
    private boolean verifyln(final String str) throws IOException {
        return verifyln(verifier.verify(str));
    }

    private boolean verifyln(final char c) throws IOException {
        return verifyln(verifier.verify(c));
    }
}
