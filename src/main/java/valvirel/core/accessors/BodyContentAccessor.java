package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches BodyContent methods through descriptor-named handles, and tells which JSP writer type a
 * writer proxy has to extend.
 */
public class BodyContentAccessor {
	private final String bodyContentFqcn;
	private final String jspWriterFqcn;
	private final MegamorphicMethod<Void> clearBody;
	private final MegamorphicMethod<Object> getEnclosingWriter;
	private final MegamorphicMethod<Object> getReader;
	private final MegamorphicMethod<String> getString;
	private final MegamorphicMethod<Void> writeOut;

	BodyContentAccessor(ServletApiVersion version) {
		// One prefix feeds both forms: a prefix of javax gives javax.servlet.jsp.JspWriter here
		// and javax/servlet/jsp/JspWriter inside the descriptors.
		final String ns = version.namespacePrefix;
		bodyContentFqcn = ns + ".servlet.jsp.tagext.BodyContent";
		jspWriterFqcn = ns + ".servlet.jsp.JspWriter";
		clearBody = new MegamorphicMethod<>(ns + "/servlet/jsp/tagext/BodyContent.clearBody()V");
		// The return type is part of the descriptor, so it names JspWriter under the same prefix,
		// wrapped as L...;.
		getEnclosingWriter = new MegamorphicMethod<>(ns + "/servlet/jsp/tagext/BodyContent.getEnclosingWriter()L" + ns + "/servlet/jsp/JspWriter;");
		getReader = new MegamorphicMethod<>(ns + "/servlet/jsp/tagext/BodyContent.getReader()Ljava/io/Reader;");
		getString = new MegamorphicMethod<>(ns + "/servlet/jsp/tagext/BodyContent.getString()Ljava/lang/String;");
		writeOut = new MegamorphicMethod<>(ns + "/servlet/jsp/tagext/BodyContent.writeOut(Ljava/io/Writer;)V");
	}

	public void clearBody(Object bodyContent) {
		clearBody.invoke(bodyContent);
	}

	public Object getEnclosingWriter(Object bodyContent) {
		return getEnclosingWriter.invoke(bodyContent);
	}

	public Object getReader(Object bodyContent) {
		return getReader.invoke(bodyContent);
	}

	public String getString(Object bodyContent) {
		return getString.invokeString(bodyContent);
	}

	/**
	 * An IOException of the body content reaches the caller unwrapped.
	 */
	public void writeOut(Object bodyContent, Object writer) {
		writeOut.invoke(bodyContent, writer);
	}

	/**
	 * A body content writer needs a proxy extending BodyContent, so its tag handling methods stay
	 * reachable; any other writer gets a proxy extending JspWriter.
	 */
	public String getProxySuperclass(Object jspWriter) {
		// clearBody is declared by BodyContent, so its handle serves as the BodyContent type test.
		return clearBody.isInstanceOf(jspWriter) ? bodyContentFqcn : jspWriterFqcn;
	}
}
