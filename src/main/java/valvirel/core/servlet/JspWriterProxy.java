/*
 * Wraps a JSP page writer so that all text, bytes and line breaks written through it are first fed
 * to the verifier inherited from ServletOutputVerifier. Each proxied write, print, println and
 * append converts its argument to a form the verifier accepts and checks the result. It forwards
 * the original call through JspWriterAccessor only when that result is allowed, and a denied
 * result leads to an IOException instead. Byte-oriented and body-content calls forward through
 * other accessors. The extra interfaces the proxy must expose are worked out once per writer class
 * and cached, and clear() resets the verifier so its state follows the writer's buffer.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.accessors.BodyContentAccessor;
import valvirel.core.accessors.JspWriterAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.FixedSizeMap;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

public final class JspWriterProxy extends ServletOutputVerifier {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	// simple cache for previous JspWriter interfaces
	private static final Map<Class<?>, String[]> PREV_JSP_WRITERS = Collections.synchronizedMap(FixedSizeMap.<Class<?>, String[]>getLRUCache(8));

	/**
	 * The real page writer; every accessor call below takes it as its target, and getServletOutput
	 * hands it out unwrapped.
	 */
	private final Object jw;
	private final BodyContentAccessor bodyContentAccess;
	private final JspWriterAccessor jspWriterAccess;

	/**
	 * Looks up the extra interfaces for the writer's runtime class, computing and storing them on
	 * a miss, so reflection runs once per class while it stays in the cache.
	 */
	private static String[] getProxyInterfaces(Object writer) {
		Class<?> writerClass = writer.getClass();
		String[] value = PREV_JSP_WRITERS.get(writerClass);
		if (value != null) {
			return value;
		}
		
		String[] ifaces = detectProxyInterfaces(writerClass);
		PREV_JSP_WRITERS.put(writerClass, ifaces);
		return ifaces;
	}

	/**
	 * Keeps only the interfaces declared directly on the class whose names equal one of the two
	 * fixed names checked below; getInterfaces does not report those inherited from superclasses,
	 * and a class with neither yields an empty array. For a class implementing only the second
	 * name and Serializable, the result holds just that one name.
	 */
	private static String[] detectProxyInterfaces(Class<?> writerClass) {
		ArrayList<String> interfaces = new ArrayList<>(4);
		for (Class<?> next : writerClass.getInterfaces()) {
			String interfaceName = next.getName();
			if (isWebLogicByteWriter(interfaceName)
					|| isJspCommonExtraWriter(interfaceName)) {
				interfaces.add(interfaceName);
			}
		}
		return interfaces.toArray(new String[0]);
	}

	private static boolean isWebLogicByteWriter(String className) {
		return className.equals("weblogic.servlet.jsp.ByteWriter");
	}

	private static boolean isJspCommonExtraWriter(String className) {
		return className.equals("com.evermind.server.http.JspCommonExtraWriter");
	}

	JspWriterProxy(boolean isDebug, String contentType, Object writer, final XssBackend xssBackend, HttpRuleService httpRuleService, TaintingService taintingService, boolean bufferlessLexing,
			ReloadableValue<String> byteEncodingCharset, ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
			BodyContentAccessor bodyContentAccess, JspWriterAccessor jspWriterAccess, String proxySuperClass,
			StringDataWrapperFactory stringDataWrapperFactory) {
		// The detected interface names go to the base class so the proxy is built with them as
		// well as proxySuperClass; LINE_SEPARATOR falls back to "\n" when the system property is
		// unset.
		super(isDebug, contentType, writer, proxySuperClass, getProxyInterfaces(writer), LINE_SEPARATOR, xssBackend, httpRuleService, taintingService, bufferlessLexing, byteEncodingCharset,
				disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
		this.jw = writer;
		this.bodyContentAccess = bodyContentAccess;
		this.jspWriterAccess = jspWriterAccess;
	}

	@Override
	public Object getServletOutput() {
		return jw;
	}

	@Override
	protected CheckedResult checkResult(Result r, boolean isMarkupMatch) {
		CheckedResult checkedResult = super.checkResult(r, isMarkupMatch);
		if (checkedResult.isDenied()) {
			UnsafeUtils.throwException(new IOException());
		}
		return checkedResult;
	}
	
	@Override
	protected void closeWriterOrStream() {
		try {
			jspWriterAccess.close(jw);
		} catch (Exception e) {
			VMLog.debug(LogCategory.HTTP, e);
		}
	}

	@ObjectProxyMethod
	public boolean isAutoFlush() {
		return jspWriterAccess.isAutoFlush(jw);
	}

	@ObjectProxyMethod
	public int getBufferSize() {
		return jspWriterAccess.getBufferSize(jw);
	}

	@ObjectProxyMethod
	public void write(int c) throws IOException {
		// The int is narrowed to a char for verification, keeping only its low 16 bits, while the
		// delegate still receives the original int.
		if (verify((char)c)) {
			jspWriterAccess.write(jw, c);
		}
	}

	@ObjectProxyMethod
	public void write(char[] cbuf) throws IOException {
		if (verify(cbuf)) {
			jspWriterAccess.write(jw, cbuf);
		}
	}

	@ObjectProxyMethod
	public void write(char[] cbuf, int off, int len) throws IOException {
		if (verify(cbuf, off, len)) {
			jspWriterAccess.write(jw, cbuf, off, len);
		}
	}

	@ObjectProxyMethod
	public void write(String str) throws IOException {
		if (verify(str)) {
			jspWriterAccess.write(jw, str);
		}
	}

	@ObjectProxyMethod
	public void write(String str, int off, int len) throws IOException {
		if (verify(str, off, len)) {
			jspWriterAccess.write(jw, str, off, len);
		}
	}

	/**
	 * Each descriptor names a return type an append(CharSequence) can be declared with, so this
	 * one method serves the javax and jakarta JspWriter, Writer and Appendable forms.
	 */
	@ObjectProxyMethod( {
			// jakarta
			"append(Ljava/lang/CharSequence;)Ljakarta/servlet/jsp/JspWriter;",
			"append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;",
			"append(Ljava/lang/CharSequence;)Ljavax/servlet/jsp/JspWriter;" } )
	public Object append(CharSequence csq) throws IOException {
		// String.valueOf turns a null sequence into "null", the same text Writer.append writes for
		// null, so the verifier sees what is output. The delegate's own return value is dropped
		// and getImpl() from the base class is returned for chaining.
		if (verify(String.valueOf(csq))) {
			jspWriterAccess.append(jw, csq);
		}
		return getImpl();
	}

	@ObjectProxyMethod( {
			// jakarta
			"append(Ljava/lang/CharSequence;II)Ljakarta/servlet/jsp/JspWriter;",
			"append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;",
			"append(Ljava/lang/CharSequence;II)Ljavax/servlet/jsp/JspWriter;" } )
	public Object append(CharSequence csq, int start, int end) throws IOException {
		if (verify(csq, start, end)) {
			jspWriterAccess.append(jw, csq, start, end);
		}
		return getImpl();
	}

	@ObjectProxyMethod( {
			// jakarta
			"append(C)Ljakarta/servlet/jsp/JspWriter;",
			"append(C)Ljava/io/Writer;",
			"append(C)Ljava/lang/Appendable;",
			"append(C)Ljavax/servlet/jsp/JspWriter;" } )
	public Object append(char c) throws IOException {
		if (verify(c)) {
			jspWriterAccess.append(jw, c);
		}
		return getImpl();
	}

	@ObjectProxyMethod
	public void flush() throws IOException {
		jspWriterAccess.flush(jw);
	}

	@ObjectProxyMethod
	public void close() throws IOException {
		// Verification is switched off before the delegate closes, so nothing passing through
		// after this point is checked.
		verifier.disableVerification();
		jspWriterAccess.close(jw);
	}

	@ObjectProxyMethod
	public void clear() throws IOException {
		jspWriterAccess.clear(jw);
		// Re-initialised only after the delegate has cleared its buffer, so the verifier's state
		// matches the now empty output rather than text that will never be sent.
		verifier.init();
	}

	@ObjectProxyMethod
	public void clearBuffer() throws IOException {
		jspWriterAccess.clearBuffer(jw);
	}

	@ObjectProxyMethod
	public int getRemaining() {
		return jspWriterAccess.getRemaining(jw);
	}

	@ObjectProxyMethod
	public void newLine() throws IOException {
		// Only the line separator is verified, since newLine carries no text of its own.
		if (verifyLineSeparator()) {
			jspWriterAccess.newLine(jw);
		}
	}

	@ObjectProxyMethod
	public void print(boolean b) throws IOException {
		if (verify(String.valueOf(b))) {
			jspWriterAccess.print(jw, b);
		}
	}

	@ObjectProxyMethod
	public void print(char c) throws IOException {
		if (verify(c)) {
			jspWriterAccess.print(jw, Character.valueOf(c));
		}
	}

	@ObjectProxyMethod
	public void print(int i) throws IOException {
		if (verify(String.valueOf(i))) {
			jspWriterAccess.print(jw, i);
		}
	}

	@ObjectProxyMethod
	public void print(long l) throws IOException {
		if (verify(String.valueOf(l))) {
			jspWriterAccess.print(jw, l);
		}
	}

	@ObjectProxyMethod
	public void print(float f) throws IOException {
		if (verify(String.valueOf(f))) {
			jspWriterAccess.print(jw, f);
		}
	}

	@ObjectProxyMethod
	public void print(double d) throws IOException {
		if (verify(String.valueOf(d))) {
			jspWriterAccess.print(jw, d);
		}
	}

	@ObjectProxyMethod
	public void print(char[] c) throws IOException {
		if (verify(c)) {
			jspWriterAccess.print(jw, c);
		}
	}

	@ObjectProxyMethod
	public void print(String str) throws IOException {
		// A null String is verified as "null", the text JspWriter.print writes for null.
		if (verify(String.valueOf(str))) {
			jspWriterAccess.print(jw, str);
		}
	}

	@ObjectProxyMethod
	public void print(Object obj) throws IOException {
		if (verify(String.valueOf(obj))) {
			jspWriterAccess.print(jw, obj);
		}
	}

	@ObjectProxyMethod
	public void println() throws IOException {
		if (verifyLineSeparator()) {
			jspWriterAccess.println(jw);
		}
	}

	@ObjectProxyMethod
	public void println(boolean b) throws IOException {
		// The verifyln overloads pass the verifier's result to the base class's verifyln(Result)
		// instead of checkResult; every println form that takes an argument goes that way.
		if(verifyln(String.valueOf(b))) {
			jspWriterAccess.println(jw, b);
		}
	}

	@ObjectProxyMethod
	public void println(char c) throws IOException {
		if(verifyln(c)) {
			jspWriterAccess.println(jw, Character.valueOf(c));
		}
	}

	@ObjectProxyMethod
	public void println(int i) throws IOException {
		if(verifyln(String.valueOf(i))) {
			jspWriterAccess.println(jw, i);
		}
	}

	@ObjectProxyMethod
	public void println(long l) throws IOException {
		if(verifyln(String.valueOf(l))) {
			jspWriterAccess.println(jw, l);
		}
	}

	@ObjectProxyMethod
	public void println(float f) throws IOException {
		if(verifyln(String.valueOf(f))) {
			jspWriterAccess.println(jw, f);
		}
	}

	@ObjectProxyMethod
	public void println(double d) throws IOException {
		if(verifyln(String.valueOf(d))) {
			jspWriterAccess.println(jw, d);
		}
	}

	@ObjectProxyMethod
	public void println(char[] c) throws IOException {
		if(verifyln(c)) {
			jspWriterAccess.println(jw, c);
		}
	}

	@ObjectProxyMethod
	public void println(String str) throws IOException {
		if(verifyln(String.valueOf(str))) {
			jspWriterAccess.println(jw, str);
		}
	}

	@ObjectProxyMethod
	public void println(Object obj) throws IOException {
		if(verifyln(String.valueOf(obj))) {
			jspWriterAccess.println(jw, obj);
		}
	}

	@ObjectProxyMethod
	public void write(byte[] bytes) throws IOException {
		// Raw bytes are verified as a whole array and then written through the extra-writer
		// accessor, not JspWriterAccessor.
		if (verify(bytes)) {
			JspCommonExtraWriterAccess.get().write(jw, bytes);
		}
	}

	@ObjectProxyMethod
	public void write(byte[] asBytes, String str) throws IOException {
		// When str is present it is what gets verified and the bytes are not examined; when both
		// are null the call is forwarded with no check at all.
		if (null != str) {
			if (verify(str)) {
				ByteWriterAccess.get().write(jw, asBytes, str);
			}
		} else {
			if (null != asBytes) {
				if (verify(asBytes, 0, asBytes.length)) {
					ByteWriterAccess.get().write(jw, asBytes, str);
				}
			} else {
				ByteWriterAccess.get().write(jw, asBytes, str);
			}
		}
	}

	@ObjectProxyMethod
	public void write(Object asBuffer, String str) throws IOException {
		if (null != str) {
			if (verify(str)) {
				ByteWriterAccess.get().write(jw, asBuffer, str);
			}
		} else {
			if (null != asBuffer) {
				// the buffer object is a byte buffer here
				int len = ByteBufferAccess.get().remaining(asBuffer);
				int off;
				byte[] bytes;
				if (ByteBufferAccess.get().hasArray(asBuffer)) {
					// An array-backed buffer is read in place: position 4 with array offset 16
					// gives off 20 into the backing array, and no copy is made.
					off = ByteBufferAccess.get().position(asBuffer) + ByteBufferAccess.get().arrayOffset(asBuffer);
					bytes = (byte[]) ByteBufferAccess.get().array(asBuffer);
				} else {
					int position = ByteBufferAccess.get().position(asBuffer);
					bytes = new byte[len];
					// get advances the position by len, so it is put back afterwards and the
					// delegate receives the buffer unconsumed; e.g. position 10 and limit 30 copy
					// 20 bytes and then restore position 10.
					ByteBufferAccess.get().get(asBuffer, bytes);
					ByteBufferAccess.get().position(asBuffer, position);
					// the copy starts at the buffer's position
					off = 0;
				}
				if (verify(bytes, off, len)) {
					ByteWriterAccess.get().write(jw, asBuffer, str);
				}
			} else {
				ByteWriterAccess.get().write(jw, asBuffer, str);
			}

		}
	}

	@ObjectProxyMethod
	public void setInitCharacterEncoding(String encoding, boolean ignore) {
		ByteWriterAccess.get().setInitCharacterEncoding(jw, encoding, ignore);
	}

	@ObjectProxyMethod
	public void clearBody() {
		// Body-content calls go straight through BodyContentAccessor with no verification.
		bodyContentAccess.clearBody(jw);
	}

	@ObjectProxyMethod( {
		// jakarta
		"getEnclosingWriter()Ljakarta/servlet/jsp/JspWriter;",
		"getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;"
		} )
	public Object getEnclosingWriter() {
		return bodyContentAccess.getEnclosingWriter(jw);
	}

	@ObjectProxyMethod
	public Object getReader() {
		return bodyContentAccess.getReader(jw);
	}

	@ObjectProxyMethod
	public String getString() {
		return bodyContentAccess.getString(jw);
	}

	@ObjectProxyMethod
	public void writeOut(Object out) {
		bodyContentAccess.writeOut(jw, out);
	}

	private boolean verify(char c) throws IOException {
		return checkResult(verifier.verify(c), false).isAllowed();
	}

	private boolean verify(String str) throws IOException {
		return checkResult(verifier.verify(str), false).isAllowed();
	}

	private boolean verify(String str, int offset, int len) throws IOException {
		return checkResult(verifier.verify(str, offset, len), false).isAllowed();
	}

	private boolean verify(CharSequence c, int start, int end) throws IOException {
		return checkResult(verifier.verify(c, start, end), false).isAllowed();
	}

	private boolean verify(char[] c, int start, int end) throws IOException {
		return checkResult(verifier.verify(c, start, end), false).isAllowed();
	}

	private boolean verify(char[] c) throws IOException {
		return checkResult(verifier.verify(c), false).isAllowed();
	}

	private boolean verify(byte[] b, int start, int end) throws IOException {
		return checkResult(verifier.verify(b, start, end), false).isAllowed();
	}

	private boolean verify(byte[] b) throws IOException {
		return checkResult(verifier.verify(b), false).isAllowed();
	}

	@Override
	protected boolean verifyLineSeparator() {
		// Overrides the base check so the separator goes through this class's checkResult, where a
		// denial leads to the IOException.
		return checkResult(verifier.verify(lineSeparator), false).isAllowed();
	}

	private boolean verifyln(String str) throws IOException {
		return verifyln(verifier.verify(str));
	}

	private boolean verifyln(char c) throws IOException {
		return verifyln(verifier.verify(c));
	}

	private boolean verifyln(char[] c) throws IOException {
		return verifyln(verifier.verify(c));
	}

	@Override
	protected void writeString(String str) {
		try {
			// Writes directly to the delegate with no verification here; an IOException is passed
			// to UnsafeUtils.throwException because this override declares none.
			jspWriterAccess.write(jw, str);
		} catch (IOException e) {
			UnsafeUtils.throwException(e);
		}
	}

}
