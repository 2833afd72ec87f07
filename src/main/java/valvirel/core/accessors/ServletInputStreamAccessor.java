/*
 * Holds reflective handles for four ServletInputStream methods. Each handle is named by a
 * JVM-style descriptor string that is built once from the API version's namespace prefix. The
 * class makes no calls itself: callers fetch a handle through its getter and invoke it on a stream
 * object. The constructor is package-private, so instances are created only from within this
 * package.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public final class ServletInputStreamAccessor {

	ServletInputStreamAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		servletInputStream_readLine = new MegamorphicMethod(ns + "/servlet/ServletInputStream.readLine([BII)I");
		servletInputStream_isFinished = new MegamorphicMethod(ns + "/servlet/ServletInputStream.isFinished()Z");
		servletInputStream_isReady = new MegamorphicMethod(ns + "/servlet/ServletInputStream.isReady()Z");
		// The prefix appears twice here, once for the declaring class and once for the
		// ReadListener parameter type, so both must resolve in the same namespace.
		servletInputStream_setReadListener = new MegamorphicMethod(ns + "/servlet/ServletInputStream.setReadListener(L"+ns+"/servlet/ReadListener;)V");
	}
	
	private final MegamorphicMethod<Integer> servletInputStream_readLine;
	private final MegamorphicMethod<Boolean> servletInputStream_isFinished;
	private final MegamorphicMethod<Boolean> servletInputStream_isReady;
	private final MegamorphicMethod<Void> servletInputStream_setReadListener;

	public MegamorphicMethod<Integer> getServletInputStream_readLine() {
		return servletInputStream_readLine;
	}


	public MegamorphicMethod<Boolean> getServletInputStream_isFinished() {
		return servletInputStream_isFinished;
	}


	public MegamorphicMethod<Boolean> getServletInputStream_isReady() {
		return servletInputStream_isReady;
	}


	public MegamorphicMethod<Void> getServletInputStream_setReadListener() {
		return servletInputStream_setReadListener;
	}
	
	
}
