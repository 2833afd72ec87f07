package valvirel.core.servlet;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.EnumSet;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.HtmlCommentLexer;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.StringConstructorTrampoline;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.xss.XssBackend;
import valvirel.core.xss.XssException;

/**
 * The class encapsulates all operations needed to accept/reject output when the servlet should produce clean HTML
 * output.
 *
 */
final class HtmlLexerHandle {
	private final static LogCategory LOG_CATEGORY = LogCategory.HTTP;
	/**
	 * The CSRF backend handed to the CSRF injector
	 */
	private final CsrfStpBackend csrfSftpBackend;

	private static final String HTML_IDENTIFIER = "<HTML";

	private static final String DOCTYPE_IDENTIFIER = "<!DOCTYPE";
	private static final String DOCTYPE_HTML_IDENTIFIER = "HTML";
	private static final int MAX_IDENTIFIER_BUFFER_SIZE = 1024;
	private boolean debug;

	private boolean enabled;

	private EnumSet<TaintSource> taintSources;

	private HtmlDocumentLexer htmlLexer;

	private boolean identifiedAsHTMLPage;

	private Result syntaxMutation;

	private CSRFInjector csrfInjector;

	private String httpRequestURI;

	/**
	 * This buffer is used to accumulate output so that we can identify whether an HTML activity is produced
	 */
	private StringBuilder identifierBuffer;

	private boolean headerSent;

	private final XssBackend xssBackend;
	private final TaintingService taintingService;

	private final Charset byteEncodingCharset;

	private final boolean disableByteLexing;
	private final boolean disableNonASCIILexing;

	private final StringDataWrapperFactory stringDataWrapperFactory;

	/**
	 * Builds the handle for one response. Verification is forced on up front whenever a content
	 * type is given; otherwise the output is inspected to decide whether it is HTML.
	 */
	static HtmlLexerHandle createVerifier(final boolean debugEnabled,
											final String outputContentType,
											final XssBackend xssBackend,
											final HttpRuleService httpRuleService,
											final TaintingService taintingService,
											final String byteEncodingCharset,
											final boolean disableByteLexing,
											final boolean disableNonASCIILexing,
											final StringDataWrapperFactory stringDataWrapperFactory) {
		final CsrfStpBackend backend = new CsrfStpBackend(httpRuleService);

		final HtmlLexerHandle verifier = new HtmlLexerHandle(
				debugEnabled,
				xssBackend,backend,
				taintingService,
				byteEncodingCharset,
				disableByteLexing, disableNonASCIILexing,stringDataWrapperFactory);

		// This must run before forceEnableVerification, because the lexer created there takes
		// whatever CSRF injector exists at that moment.
		if (backend.isRuleEnabled())
			verifier.setupCSRFInjector();

		//If we know ahead of time that the response will be some sort of HTML content then we will verify it
		final boolean isContentTypeSupported = StringUtils.isNotNullAndNotEmpty(outputContentType);
		// Any non-empty content type counts here; the value itself is not inspected.
		if (isContentTypeSupported)
			verifier.forceEnableVerification();

		return verifier;
	}

	private HtmlLexerHandle(final boolean debugEnabled,
							final XssBackend xssBackend,
							final CsrfStpBackend csrfStpBackend,
							final TaintingService taintingService,
							final String byteEncodingCharsetValue,
							final boolean disableByteLexing,
							final boolean disableNonASCIILexing,
							final StringDataWrapperFactory stringDataWrapperFactory) {
		this.debug = debugEnabled;
		this.xssBackend = xssBackend;
		this.csrfSftpBackend = csrfStpBackend;
		this.taintingService = taintingService;

		final Charset charset;
		try {
			// A null or empty charset name selects the platform default.
			charset = StringUtils.isNullOrEmpty(byteEncodingCharsetValue) ?
					Charset.defaultCharset() :
					Charset.forName(byteEncodingCharsetValue);
		} catch (final UnsupportedCharsetException noSuchCharset) {
			//in case the engine can't find the charset that the user has specified then let's just use the default instead of failing
			this.byteEncodingCharset = Charset.defaultCharset();
			this.disableByteLexing = disableByteLexing;
			this.disableNonASCIILexing = disableNonASCIILexing;
			this.stringDataWrapperFactory = stringDataWrapperFactory;
			init();
			return;
		}

		this.byteEncodingCharset = charset;
		this.disableByteLexing = disableByteLexing;
		this.disableNonASCIILexing = disableNonASCIILexing;
		this.stringDataWrapperFactory = stringDataWrapperFactory;

		init();
	}

	/**
	 * Calculates the taint sources that should apply to output for a certain URL
	 */
	final void init() {
		// Resets all per-output state. When no rule matches the current request URI, the default
		// taint sources are used.
		this.htmlLexer = null;
		this.identifierBuffer = null;


		final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		//gets the URI of the current request
		this.httpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
		this.enabled = true;

		//determine the taint sources that might apply to this URI
		final HttpXssRuleWrapper xssRule = xssBackend.getXssRuleForUriOrDefault(httpRequestURI);
		taintSources = xssRule == null ? TaintSource.DEFAULT_SOURCES : xssRule.getTaintSources();

		this.identifiedAsHTMLPage = false;
		this.syntaxMutation = null;
	}

	/**
	 * Disables all verification for the current output.
	 */
	final void disableVerification() {
		this.enabled = false;
		// Marking the page as identified makes isLexerEnabled stop buffering and return false, and
		// makes forceEnableVerification refuse to turn lexing back on.
		this.identifiedAsHTMLPage = true;
		this.htmlLexer = null;
		this.identifierBuffer = null;
		if (this.debug)
			VMLog.debugWithTrace(LOG_CATEGORY,"Disabled the HTML verifier");
	}

	private void disableVerificationIfCompressed(final byte[] buf) {
		// Only the first byte buffer is tested for gzip. headerSent is set whether or not that
		// buffer was compressed, so later buffers are never tested.
		if (!this.headerSent) {
			this.headerSent = true;
			if (StreamUtils.isGZIPCompressed(buf)) {
				if (this.debug)
					VMLog.debug(LogCategory.HTTP,"Disabled the HTML verifier. GZIP output was found.");

				disableVerification();
			}
		}
	}

	/**
	 * Treats the output as HTML up front and creates the HTML lexer, unless verification was already disabled,
	 * the page was already identified or output is being buffered for identification.
	 */
	private final void forceEnableVerification(){
		if (this.enabled && !this.identifiedAsHTMLPage) {

			// Output is already being held back for identification, so isLexerEnabled makes the
			// decision.
			if (this.identifierBuffer != null)
				return;

			this.identifiedAsHTMLPage = true;
			this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(this.csrfInjector, this.httpRequestURI,
																	   this.taintSources,
																	   this.xssBackend, this.stringDataWrapperFactory);
			this.identifierBuffer = null;

		} else {
			if (this.debug)
				VMLog.debugWithTrace(LogCategory.XSS,"Verification has been disabled but there was an attempt to re-enable " +
						"it which was denied");
		}
	}

	/**
	 * Stays true while a lexer exists, or while the page is still unidentified and more output may
	 * be buffered.
	 */
	private boolean isVerificationEnabled() {
		if (!this.enabled)
			return false;

		//if there is an active HTML lexer or we need to pass some information so we can identify the page as HTML
		//then we keep lexing
		return this.htmlLexer != null || !this.identifiedAsHTMLPage;
	}

	/**
	 * This method identifies whether this is an HTML page
	 */
	private synchronized boolean isLexerEnabled(final String string, final int off, int len) {


		//if we identified the output as HTML or not then we don't need to look more
		if (this.identifiedAsHTMLPage)
			return this.htmlLexer != null;

		//Verification is enabled but we haven't yet found out if this with an html page yet
		final int startIndex;
		final int endIndex;
		final int bufferLengthBefore;
		final String bufferString;
		// For the first chunk, leading whitespace is skipped. A chunk that is only whitespace is
		// neither buffered nor lexed.
		if (this.identifierBuffer == null) {
			endIndex = off + len;
			startIndex = skipWhitespace(string, off, endIndex);
			//only whitespace so far, wait for more output
			if (startIndex == endIndex)
				return false;

			bufferLengthBefore = 0;

			bufferString = string;
		} else {
			bufferLengthBefore = this.identifierBuffer.length();
			// Truncate so the buffer never exceeds 1024 chars. For example, 1000 buffered chars
			// plus a 100-char chunk appends only 24.
			if (bufferLengthBefore + len > MAX_IDENTIFIER_BUFFER_SIZE)
				len = MAX_IDENTIFIER_BUFFER_SIZE - bufferLengthBefore;

			this.identifierBuffer.append(string, off, off + len);
			bufferString = this.identifierBuffer.toString();

			startIndex = 0;
			endIndex = bufferString.length();
		}

		//find if it is html output
		boolean isHTML = isHtmlContent(bufferString, startIndex, endIndex);
		// isHtmlContent sets identifiedAsHTMLPage both on a match and, through
		// disableVerification, on a definite mismatch; isHTML tells the two apart.
		if (this.identifiedAsHTMLPage) {
			if (!isHTML) {
				disableVerification();
				return false;
			}

			//create the lexer and carry on...
			this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(this.csrfInjector, this.httpRequestURI,
																	   this.taintSources,
																	   this.xssBackend, this.stringDataWrapperFactory);
			//let the lexer finalize processing on the buffered string
			if (this.identifierBuffer != null) {
				// Only text buffered by earlier calls is replayed, now that the lexer exists. The
				// caller then lexes the current chunk itself, so nothing is lexed twice. The
				// replay's result is discarded.
				final String beforeString = this.identifierBuffer.substring(0, bufferLengthBefore);
				verifyString(beforeString, 0, beforeString.length());
				this.identifierBuffer = null;
			}

			return true;
		}

		//the lexer wasn't created as we weren't able to identify
		if (this.identifierBuffer == null) {
			//no need to buffer this as this is huge
			if (len >= MAX_IDENTIFIER_BUFFER_SIZE) {
				disableVerification();
				return false;
			}

			// The chunk is buffered from off, including its leading whitespace.
			this.identifierBuffer = new StringBuilder(MAX_IDENTIFIER_BUFFER_SIZE);
			this.identifierBuffer.append(string, off, off + len);
		} else if (this.identifierBuffer.length() >= MAX_IDENTIFIER_BUFFER_SIZE) {
			disableVerification();
		}

		return false;
	}

	/**
	 * Checks if the output is an HTML Page. This is used to determine whether we need to enable
	 * the HTML lexer for CSRF tokens and/or for XSS analysis.
	 */
	private boolean isHtmlContent(final String string, int beginIndex, final int endIndex) {

		// Returns false without disabling whenever the text so far could still become HTML, so the
		// caller keeps buffering. Only a definite mismatch disables verification.
		beginIndex = skipWhitespace(string,beginIndex,endIndex);
		if (beginIndex == endIndex)
			return false;

		final char ch = string.charAt(beginIndex);
		// Anything other than a tag first rules out an HTML page.
		if (ch != '<') {
			disableVerification();
			return false;
		}

		// Any number of leading comments are skipped. An unterminated comment means more output is
		// needed.
		while (string.regionMatches(true, beginIndex, "<!--", 0, HtmlCommentLexer.START_OF_COMMENT_LENGTH)) {
			final int endOfComment = string.indexOf("-->", beginIndex + HtmlCommentLexer.START_OF_COMMENT_LENGTH);
			if (endOfComment < 0)
				return false;

			beginIndex = skipWhitespace(string,endOfComment + HtmlCommentLexer.END_OF_COMMENT_LENGTH,endIndex);
			if (beginIndex == endIndex )
				return false;
		}

		// Other text counts as a mismatch only once it is at least as long as <!DOCTYPE (9 chars).
		// For example, "<div>" alone keeps waiting, while "<div>text</div>" disables verification.
		if (string.regionMatches(true, beginIndex, HTML_IDENTIFIER, 0, HTML_IDENTIFIER.length())) {
			this.identifiedAsHTMLPage = true;
			return true;
		} else if (string.regionMatches(true, beginIndex, DOCTYPE_IDENTIFIER, 0, DOCTYPE_IDENTIFIER.length())) {
			// Whitespace between <!DOCTYPE and HTML is allowed, and matching ignores case.
			final int idx = skipWhitespace(string,beginIndex + DOCTYPE_IDENTIFIER.length(),endIndex);
			if (idx == endIndex)
				return false;

			// A mismatch here is final only once there is room for HTML after the DOCTYPE; shorter
			// text may still grow into a match.
			if (string.regionMatches(true, idx, DOCTYPE_HTML_IDENTIFIER, 0, DOCTYPE_HTML_IDENTIFIER.length())) {
				this.identifiedAsHTMLPage = true;
				return true;
			} else if ((idx + DOCTYPE_HTML_IDENTIFIER.length())<=endIndex)
				disableVerification();
		} else if ( (beginIndex + DOCTYPE_IDENTIFIER.length())<=endIndex)
			disableVerification();

		return false;
	}

	/**
	 * Returns end when the range is all whitespace, and returns start unchanged when start >= end.
	 */
	private int skipWhitespace(final String data, int start, final int end){
		for( ; start < end ; ++start){
			final char c = data.charAt(start);
			if ( !Character.isWhitespace(c) ) {
				break;
			}
		}

		return start;
	}








	//----------------------------------------------------------------------
	//
	// VERIFY STRING METHODS
	//
	//----------------------------------------------------------------------

	private Result verifyString(final String string, final int off, final int len) {

		if (!isVerificationEnabled())
			return Result.PASS;

		if (!isLexerEnabled(string, off, len))
			return Result.PASS;

		// Failing the ASCII test stops verification for the rest of the output, not just this
		// write.
		if (disableNonASCIILexing && !StringUtils.isAllASCII(string)){
			if (this.debug){
				VMLog.debug(LOG_CATEGORY,"\n" + new Date().toGMTString() + "\n");
				VMLog.debug(LOG_CATEGORY,new Throwable("Skipped lexing of non-ascii string"));
				VMLog.debug(LOG_CATEGORY,"\n" + string);
			}

			disableVerification();
			return Result.PASS;
		}

		try {

			if (this.syntaxMutation == null) {
				final Result result = this.htmlLexer.lex(string ,off, len, this.taintingService.getTaintData(string)  );
				return this.xssBackend.verify(this.httpRequestURI, result,string,off,len);
			}

			return this.syntaxMutation;

		} catch (XssException xe) {
			// The detected result is returned for this write. Verification is then disabled, so
			// later writes return PASS at the top.
			this.syntaxMutation = xe.getResult();
			//keep the detected result and stop lexing the rest of the output
			disableVerification();

			return this.syntaxMutation;
		} catch (final Throwable t) {
			// Internal errors fail open: this write passes and no further output is lexed.
			if (BuiltInSelfTest.SERVLET.isEnabled())
				BuiltInSelfTest.SERVLET.fail(t);

			//in case there is an internal error let's disable verification and allow the response to pass
			disableVerification();
			return Result.PASS;
		}
	}

	private Result verifyChars(final char[] chars, final int off, final int len) {
		final String tmpString = this.taintingService.toTaintedString(chars, off, len);
		return verifyString(tmpString, 0, tmpString.length());
	}

	private Result verifyBytes(final byte[] bytes, final int off, final int len) {
		final Charset byteEncodingCharset = this.byteEncodingCharset;
		//disable verification if the first byte output is gzip compressed
		disableVerificationIfCompressed(bytes);

		//we don't validate byte output if byte lexing is disabled
		if (this.disableByteLexing)
			return Result.PASS;

		// Each write is decoded on its own, so a multi-byte character split across two writes is
		// not joined.
		final String tmpString = new String(bytes, off, len, byteEncodingCharset);
		// Calls in the agent's own classes are not rewritten, so the bytes' taint is carried over
		// here as a rewritten constructor call would.
		if (this.taintingService.isTainted(bytes))
			StringConstructorTrampoline.init(tmpString, bytes, off, len, byteEncodingCharset);

		if (this.debug)
			VMLog.debug(LogCategory.XSS,"Verifying byte[] (" + byteEncodingCharset + "): " + tmpString);

		return verifyString(tmpString, 0, tmpString.length());
	}

	private Result verifySequence(final CharSequence seq, final int start, final int end) {
		final String tmpString = seq.toString();
		// Unlike the other hooks, start and end are indices that are converted to a length. For
		// example, start 2 and end 7 lexes 5 chars.
		return verifyString(tmpString, start, end - start);
	}

	//----------------------------------------------------------------------
	//
	// HOOK POINT METHODS
	//
	//----------------------------------------------------------------------

	/**
	 * Character hook point.
	 */
	public Result verify(final char c) {
		// A single char takes the same tainting path as a char array.
		return verifyChars(new char[]{c}, 0, 1);
	}

	/**
	 * Character array hook point.
	 */
	public Result verify(final char[] buf) {
		if (buf != null) {
			return verifyChars(buf, 0, buf.length);
		}

		return Result.PASS;
	}

	public Result verify(final char[] buf, final int off, final int len) {
		if (buf != null) {
			return verifyChars(buf, off, len);
		}

		return Result.PASS;
	}

	/**
	 * String hook points.
	 */
	public Result verify(final String string) {
		if (string != null) {
			return verifyString(string, 0, string.length());
		}

		return Result.PASS;
	}

	public Result verify(final String string, final int off, final int len) {
		if (string != null) {
			return verifyString(string, off, len);
		}

		return Result.PASS;
	}

	/**
	 * Byte array hook points.
	 */
	public Result verify(final byte[] bytes) {
		// When byte lexing is disabled, byte output skips even the gzip check, so headerSent stays
		// unset.
		if (!this.disableByteLexing && bytes != null) {
			return verifyBytes(bytes, 0, bytes.length);
		}

		return Result.PASS;
	}

	public Result verify(final byte[] bytes, final int off, final int len) {
		if (!this.disableByteLexing && bytes != null) {
			return verifyBytes(bytes, off, len);
		}

		return Result.PASS;
	}

	public Result verify(final CharSequence seq) {
		if (seq != null) {
			return verifySequence(seq, 0, seq.length());
		}

		return Result.PASS;
	}

	public Result verify(final CharSequence seq, final int start, final int end) {
		if (seq != null) {
			return verifySequence(seq, start, end);
		}

		return Result.PASS;
	}

	private void setupCSRFInjector() {
		//CSRF injection is handled through the HTML lexer; initialise CSRF injector instance used to check
		// and inject inline tokens (if required).

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		// The token values and the request URL come from state stored on the current servlet
		// event.
		final String csrfTokenValueGet = (String)ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey());
		final String csrfTokenValuePOST = (String)ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.POST.tokenKey());
		final String requestURL = (String)ServletServiceEvent.getCurrentStateValue(event, HttpHeaderNames.X_OCEANIC_REQUEST_URL);

		this.csrfInjector = new CSRFInjector(this.csrfSftpBackend, csrfTokenValueGet, csrfTokenValuePOST, requestURL);
	}

}
