package valvirel.core.security.check;

import renlera.api.marshal.ArmrMarshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.Reference;
import valvirel.core.security.xml.XML;
import valvirel.core.utils.ByteUtils;

/**
 * Buffers streamed input just until the XML type is known. Input without a DOCTYPE is released
 * early as SAFE, while input with a DOCTYPE is held until the DTD brackets are seen or the stream
 * ends, and then parsed and checked against the XXE rules.
 */
public class ExternalXmlEntityIOCheck extends IOCheck {
	
	private static final byte[] UTF8_BYTE_ORDER_MARK = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static final byte[] OPEN_XML_DOCTYPE = "<!DOCTYPE".getBytes();
	private static final byte[] OPEN_DTD_SCHEMA = "[".getBytes();
	private static final byte[] CLOSE_DTD_SCHEMA = "]".getBytes();
	
	private static final byte[] OPEN_XML_DECLARATION = "<?xml".getBytes();
	private static final byte[] CLOSE_XML_DECLARATION = "?>".getBytes();
	private static final byte[] CLOSE_XML_COMMENT = "-->".getBytes();
	
	private static final byte[] OPEN_TAG = "<".getBytes();
	private static final byte[] CLOSE_TAG = ">".getBytes();
	
	private final ByteArrayOutputStream xmlContentBuffer = new ByteArrayOutputStream();
	private XMLType xmlType = XMLType.UNDETERMINED;
	private int openDOCTYPEIdx = 0;
	private final DeserialBackend deserialBackend;
	
	public ExternalXmlEntityIOCheck(DeserialBackend deserialBackend) {
		this.deserialBackend = deserialBackend;
	}

	/**
	 * Rules that report an event without protect mode only log it. A protect rule aborts reading
	 * by throwing IOException with the reason.
	 */
	@Override
	public void performSecurityCheck() throws IOException {

		final MarshalRuleStorage ruleStorage = deserialBackend.getMarshalStorage();

		// With no XXE configuration, the buffered content is never parsed.
		if(ruleStorage == null || !ruleStorage.hasXXEConfiguration()) {
			// no XXE rules defined
			return;
		}

		String xmlText = xmlContentBuffer.toString();

		XML xml = null;

		try {
			xml = XML.create(xmlText);
		}
		catch(Exception xmlParsingException) {
			BuiltInSelfTest.XXE.failIfEnabled(xmlParsingException, xmlText);

			// TODO: something went wrong while parsing XML content off stream
			return;
		}

		final DTD dtd = xml.getDTD();

		// check the DOCTYPE declaration itself for external source
		checkExternalUri(ruleStorage, xml, dtd);

		// Each entity is checked for circularity, an external source, its direct reference count,
		// its transitive reference count and its expanded length. The first protect rule that
		// matches throws and ends the loop.
		for(Entity entity : dtd.getEntities()) {

			checkCircularReference(ruleStorage, dtd, xml, entity);
			checkExternalUri(ruleStorage, xml, entity);
			checkEntityReferenceLimit(ruleStorage, entity.getReferences().size(), xml, entity);
			checkEntityReferenceLimit(ruleStorage, dtd.getActualEntityReferenceCount(entity), xml, entity);
			checkEntityReferenceExpansionLimit(ruleStorage, dtd.getActualEntityStringLength(entity), xml, entity);
		}

		// check root/body references
		checkBodyReferenceLimit(ruleStorage, xml.getBody().getReferences().size(), xml);

		for(Reference bodyRef : xml.getBody().getReferences()) {
			checkBodyReferenceLimit(ruleStorage, bodyRef.getCount(), xml);
		}
	}

	private static void checkExternalUri(MarshalRuleStorage ruleStorage, XML xml, Externable externable) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExternable(externable);

		if(xxeRule == null) {
			return;
		}

		logAndProtect(ruleStorage, xxeRule,
				Messages.Xxe.xmlIsUsingExternalSource(externable.getSource().getFullSource()),
				xml);
	}

	private static void checkCircularReference(MarshalRuleStorage ruleStorage, DTD dtd, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForCircularEntity(dtd,entity);

		if(xxeRule == null) {
			return;
		}

		logAndProtect(ruleStorage, xxeRule,
				Messages.Xxe.xmlHasCircularReference(entity.getName()),
				xml);
	}

	private static void checkEntityReferenceLimit(MarshalRuleStorage ruleStorage, long entityRefCount, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(entityRefCount);

		if(xxeRule == null) {
			return;
		}

		final String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);

		logAndProtect(ruleStorage, xxeRule,
				Messages.Xxe.referenceLimit(entity.getName(), entityRefCount, ruleRefLimit),
				xml);
	}

	private static void checkEntityReferenceExpansionLimit(MarshalRuleStorage ruleStorage, long stringLenght, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExpansionLength(stringLenght);

		if(xxeRule == null) {
			return;
		}

		final String ruleExpansionLimit = MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(xxeRule);

		logAndProtect(ruleStorage, xxeRule,
				Messages.Xxe.referenceExpansionLimit(entity.getName(), stringLenght, ruleExpansionLimit),
				xml);
	}

	private static void checkBodyReferenceLimit(MarshalRuleStorage ruleStorage, long bodyRefCount, XML xml) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(bodyRefCount);

		if(xxeRule == null) {
			return;
		}

		final String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);

		logAndProtect(ruleStorage, xxeRule,
				Messages.Xxe.bodyReferenceLimit(bodyRefCount, ruleRefLimit),
				xml);
	}

	/**
	 * The event is always logged before a protect rule throws, so blocked input is still recorded.
	 */
	private static void logAndProtect(MarshalRuleStorage ruleStorage, ArmrMarshal xxeRule, String reason, XML xml) throws IOException {
		ruleStorage.logEvent(xxeRule, reason, xml);

		if(ArmrRuleReader.isProtect(xxeRule)) {
			throw new IOException(reason);
		}
	}

	/**
	 * Single-byte read: numBytesRead holds the byte value itself, or -1 at end of stream, and only
	 * its low 8 bits are buffered.
	 */
	@Override
	public void check(int numBytesRead) throws IOException {

		// NOT_XML and SAFE are final states, so once reached, later reads skip buffering entirely.
		if(notXmlOrSafe(this.xmlType)) {
			// no XML input, or input is already deemed safe.
			return;
		}

		if(hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(numBytesRead);

		checkXmlContentBuffer();
	}
	
	@Override
	public void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
		
		if(notXmlOrSafe(this.xmlType)) {
			// no XML input, or input is already deemed safe.
			return;
		}

		if(hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(new String(cbuf, off, numBytesRead).getBytes());

		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(String line) throws IOException {
		
		if(notXmlOrSafe(this.xmlType)) {
			// no XML input, or input is already deemed safe.
			return;
		}

		if(hasStreamEnded(line)) {
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(line.getBytes());

		checkXmlContentBuffer();
	}

	@Override
	public void check(int numBytesRead, byte[] b, int off, int len) throws IOException {
		
		if(notXmlOrSafe(this.xmlType)) {
			// no XML input, or input is already deemed safe.
			return;
		}

		if(hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}

		// Only numBytesRead bytes from off are new data. len is the buffer capacity.
		xmlContentBuffer.write(b, off, numBytesRead);

		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
		
		if(notXmlOrSafe(this.xmlType)) {
			// no XML input, or input is already deemed safe.
			return;
		}

		if(hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(b, off, numBytesRead);

		checkXmlContentBuffer();
	}

	/**
	 * The type is detected only while it is UNDETERMINED. Once UNSAFE, the check waits for both
	 * '[' and ']' after the DOCTYPE start before running the full security check.
	 */
	private void checkXmlContentBuffer() throws IOException {

		byte[] xmlContent = null;

		if(XMLType.UNDETERMINED.equals(this.xmlType)) {
			xmlContent = xmlContentBuffer.toByteArray();
			this.xmlType = detectXmlType(xmlContent);
		}

		if(XMLType.UNSAFE.equals(this.xmlType)) {

			if(xmlContent == null) {
				xmlContent = xmlContentBuffer.toByteArray();
			}

			// A DOCTYPE without an internal subset never satisfies this test, so its check runs
			// only at end of stream.
			if(!hasOpeningDTDSchema(xmlContent, this.openDOCTYPEIdx)
					|| !hasClosingDTDSchema(xmlContent, this.openDOCTYPEIdx)) {

				// Continue accumulating stream info until we have detected a complete DOCTYPE definition, or the
				// stream has ended.
				// XMLType is intended as a "one-way trip", i.e. once deemed unsafe, the only thing
				// left to do is check deemed risky content once we have it all.

				return;
			}

			performSecurityCheck();
		}
	}

	/**
	 * Input whose first byte after a UTF-8 byte-order mark is not '<' is NOT_XML, for example
	 * leading whitespace followed by text. Whitespace-only input, or the start of a byte-order
	 * mark, stays UNDETERMINED until more arrives.
	 */
	XMLType detectXmlType(byte[] buf) {

		// Parsers read the first bytes one at a time, so as much of the mark as has arrived is
		// skipped.
		int bomLength = 0;
		while(bomLength < Math.min(buf.length, UTF8_BYTE_ORDER_MARK.length) && buf[bomLength] == UTF8_BYTE_ORDER_MARK[bomLength]) {
			bomLength++;
		}
		final byte[] text = Arrays.copyOfRange(buf, bomLength, buf.length);

		if(ByteUtils.isWhitespace(text)) {
			// not enough information available.
			return XMLType.UNDETERMINED;
		}

		if(!startsWithValidOpeningXmlToken(text)) {
			// valid XML content should start with an opening tag of some sort.
			return XMLType.NOT_XML;
		}

		int doctypeIdx;

		// A DOCTYPE anywhere in the buffer is enough to make the input UNSAFE. Its index is kept
		// so the later bracket search starts there.
		if((doctypeIdx = ByteUtils.indexOf(buf, OPEN_XML_DOCTYPE)) > -1) {
			// found beginning of DOCTYPE declaration, which might contain risky content.

			this.openDOCTYPEIdx = doctypeIdx;
			return XMLType.UNSAFE;
		}

		if(ByteUtils.contains(buf, OPEN_XML_DECLARATION)) {
			return detectFromOpeningXmlDeclaration(buf);
		}

		if(ByteUtils.lastIndexOf(buf, CLOSE_XML_COMMENT) > -1) {
			// if buffer contains a comment tag, we probably have an XML comment that starts with the opening tag,
			// e.g:
			//
			// <!-- Hello! this is a comment spanning multiple lines. The only
			//      documented part of the comment is located at the end
			//      of it. This comment could stretch till kingdom come. -->

			// if this is the only comment in XML content, and DOCTYPE declaration comes after it, we'd never consider
			// these contents safe, which would force the entire content of the xml file to be cached before parsing.
			// A reasonable compromise is to check the comment for an opening DOCTYPE declaration, return UNSAFE if
			// present and never detect anything otherwise; that way, we can release the comment as soon as the entire
			// comment is checked.

			// TODO:  Implement comment checking in the XML stream check.
			return XMLType.UNDETERMINED;
		}

		// Any closing '>' with no DOCTYPE or XML declaration so far marks the document SAFE.
		if(ByteUtils.lastIndexOf(buf, CLOSE_TAG) > -1) {
			// no DOCTYPE declaration == no risk.
			return XMLType.SAFE;
		}

		return XMLType.UNDETERMINED;
	}

	/**
	 * Decides SAFE only when a '<' follows the declaration and more bytes remain than the length
	 * of "<!DOCTYPE", so a DOCTYPE still arriving cannot be missed.
	 */
	private XMLType detectFromOpeningXmlDeclaration(byte[] buf) {

		int closeXmlDecIdx;

		if((closeXmlDecIdx = ByteUtils.lastIndexOf(buf, CLOSE_XML_DECLARATION)) > -1) {

			// At this point, the first non-whitespace chars of the XML file should correspond to
			//
			//      <!DOCTYPE
			//
			//      or
			//
			//      <!-- comment.       <-- we don't have one! That should've already been dealt with earlier.
			//
			//      or
			//
			//      <opening_tag

			closeXmlDecIdx += CLOSE_XML_DECLARATION.length;
			// The search starts just after the last "?>".
			int nonWSIdx;

			if ((nonWSIdx = ByteUtils.nextNonWhitespaceIndex(buf, closeXmlDecIdx)) > -1) {
				if ((buf.length - nonWSIdx) > OPEN_XML_DOCTYPE.length) {

					if(ByteUtils.contains(buf, OPEN_XML_DECLARATION, nonWSIdx)) {
						// found a second opening XML declaration tag..
						return XMLType.UNDETERMINED;
					}

					return ByteUtils.contains(buf, OPEN_TAG, nonWSIdx) ? XMLType.SAFE : XMLType.UNDETERMINED;
				}
			}
		}

		return XMLType.UNDETERMINED;
	}
	
	/**
	 * UNDETERMINED may change. NOT_XML and SAFE end buffering. UNSAFE buffers until the DTD is
	 * complete.
	 */
	enum XMLType {
		UNDETERMINED, NOT_XML, SAFE, UNSAFE
	}

	private static boolean notXmlOrSafe(XMLType xmlType) {
		return XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType);
	}
	
	private static boolean startsWithValidOpeningXmlToken(byte[] buf) {
		return ByteUtils.startsWith(buf, OPEN_XML_DOCTYPE)
				|| ByteUtils.startsWith(buf, OPEN_XML_DECLARATION)
				|| ByteUtils.startsWith(buf, OPEN_TAG);
	}
	
	private static boolean hasOpeningDTDSchema(byte[] buf, int from) {
		return ByteUtils.contains(buf, OPEN_DTD_SCHEMA, from);
	}
	
	private static boolean hasClosingDTDSchema(byte[] buf, int from) {
		return ByteUtils.contains(buf, CLOSE_DTD_SCHEMA, from);
	}
}
