/*
 * Maps per-character taint arrays between text and its percent-encoded form, and between a byte
 * path and a URI string. The encode and decode propagators walk both strings in step with two
 * indices. They copy taint one-to-one for characters that pass through unchanged, and spread or
 * collect it over %XX groups. To learn how many encoded characters one character occupies, they
 * re-run encode() on it alone, so they need the charset name the real encoding used. When the
 * strings fail to line up they log through recordError and return null, not a partial array.
 */
package valvirel.core.tainting;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.BitSet;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

final class URLCoderTainter {

	static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] plainTextTaintData,
			String plainText, String encodedText, String encoding) throws UnsupportedEncodingException {
		// Slots never reached stay null, for instance when plainTextTaintData is shorter than
		// plainText and the loop stops early.
		final TaintData[] encodedTextTaintData = new TaintData[encodedText.length()];
		for (int pi = 0, ei = 0; pi < plainText.length() && pi < plainTextTaintData.length;) {
			// A literal '%' is excluded from the one-to-one case because it encodes as %25, so a
			// '%' in the encoded text always starts an escape. Example in UTF-8: "a b/" encodes to
			// "a+b%2F". Here 'a', the space (as '+') and 'b' copy one-to-one, and '/' takes the
			// escape path below.
			if ((encodedText.charAt(ei) == plainText.charAt(pi) && plainText.charAt(pi) != '%') || // copied over with no encoding
					(encodedText.charAt(ei) == '+' && plainText.charAt(pi) == ' ')) {
				encodedTextTaintData[ei++] = plainTextTaintData[pi++];
				continue;
			}
			if (encodedText.charAt(ei) != '%') // only option left
				return recordError("URLEncodeDecodeTaintUtils.encode() found a case that was not expected.",
						plainText, encodedText, encoding);
			// encode("/", "UTF-8") gives "%2F", so three encoded slots receive the one plain
			// character's taint. A character that becomes several bytes spans three slots per
			// byte.
			int encodingCharactersLength = encode(String.valueOf(plainText.charAt(pi)),
					encoding).length();
			// An untainted plain character leaves all of its escape slots null.
			if (plainTextTaintData[pi] != null)
				Arrays.fill(encodedTextTaintData, ei, ei + encodingCharactersLength, plainTextTaintData[pi]);
			ei += encodingCharactersLength;
			pi++;
		}
		return encodedTextTaintData;
	}

	static TaintData[] propagateTaintingFromEncoded(TaintData[] encodedTextTaintData,
			String encodedText, String decodedText, String encoding) throws UnsupportedEncodingException {
		final TaintData[] decodedTextTaintData = new TaintData[decodedText.length()];
		for (int di = 0, ei = 0; di < decodedText.length()  && ei < encodedTextTaintData.length;) {
			// The bound ei < length - 2 guarantees that ei + 1 and ei + 2 exist. A '%' in either
			// of the last two positions falls through to the literal comparison instead.
			if (encodedText.charAt(ei) == '%' && ei < encodedText.length() - 2) { // encoded
				// Re-encoding a space yields "+" of length 1, so %20 needs its own length of 3 to
				// keep the two indices aligned.
				int encodingCharactersLength = 0;
				// a space may arrive as %20 instead of +
				if (decodedText.charAt(di) == ' ' && encodedText.charAt(ei + 1) == '2' && encodedText.charAt(ei + 2) == '0')
					encodingCharactersLength = 3;
				else
					encodingCharactersLength = encode(String.valueOf(
							decodedText.charAt(di)), encoding).length();
				for (int i = ei; i < ei + encodingCharactersLength; i++) {
					// we return the first none null taint in the String character range
					if (encodedTextTaintData[i] != null) {
						decodedTextTaintData[di] = encodedTextTaintData[i];
						break;
					}
				}
				// Example: "%C3%A9" decodes in UTF-8 to one character that re-encodes to six
				// characters, so ei advances by 6 while di advances by 1.
				ei += encodingCharactersLength;
				di++;
			} else if (decodedText.charAt(di) == encodedText.charAt(ei) ||
					(decodedText.charAt(di) == ' ' && encodedText.charAt(ei) == '+')) { // not encoded
				decodedTextTaintData[di++] = encodedTextTaintData[ei++];
			} else {
				// only option left
				return recordError("URLEncodeDecodeTaintUtils.decode() found a case that was not expected.",
						encodedText, decodedText, encoding);
			}
		}
		return decodedTextTaintData;
	}

    /**
     * Walks backwards from both ends, giving each path byte either one URI character or a %XX
     * group whose '%' sits two places back. Example: path "a b" with taint [T0,T1,T2] and URI
     * "a%20b". Index 4 gets T2; uri[1] is '%', so indices 1..3 get T1; then index 0 gets T0.
     * Requires a non-empty path and URI.
     */
    static TaintData[] propagateTaintFromPathToUri(byte[] path, TaintData[] pathTaintData, String uri){
    	int uriLength = uri.length();
		int pathTaintDataIndex = pathTaintData.length - 1;
        int index = uriLength - 1;
        // A trailing '/' is dropped separately on each side, so the two still align when only one
        // ends in a slash. A skipped URI slash keeps a null taint.
        if ('/' == path[path.length - 1])
        	pathTaintDataIndex--;
        if ('/' == uri.charAt(index))
        	index--;

        final TaintData[] taintData = new TaintData[uriLength];
        while(pathTaintDataIndex >= 0) {
             TaintData td = pathTaintData[pathTaintDataIndex]; // output desired characters taint
             pathTaintDataIndex--; // move back one character
             if (index - 2 >= 0 && '%' == uri.charAt(index - 2)) {
                 // An untainted byte leaves all three escape slots null.
                 if (td != null) {
                     taintData[index] = td; // taint first hex
                     taintData[index - 1] = td; // taint second hex
                     taintData[index - 2] = td; // taint '%'
                 }
                 index -= 3;
             } else {
                 taintData[index] = td;
                 index--;
             }
        }

        return taintData;
    }

    static TaintData[] propapagateTaintFromUriToPath(String uri, TaintData[] uriTaintData, byte[] path) {
        final int uriLength = uri.length();
        // Null when the taint array does not cover exactly the URI's characters.
        if (uriLength != uriTaintData.length)
            return null;
        final int pathLength = path.length;
        // Reading starts at URI index 8, so the first eight URI characters never give taint to the
        // path.
        int index = 0, uriIndex = 8;
        final TaintData[] taintData = new TaintData[pathLength];

        while(index < pathLength && uriIndex < uriLength) {
            // Each path position takes the taint of the current URI character. For a %XX escape
            // that is the '%' itself, and for a run of '/' it is the first slash. Positions left
            // when the URI runs out stay null.
            taintData[index] = uriTaintData[uriIndex];
            index++;

            char c = uri.charAt(uriIndex);
            if ('/' == c) {
                // skip over repeated '/'
                while (uriIndex + 1 < uriLength && '/' == uri.charAt(uriIndex + 1))
                    uriIndex++;
                uriIndex++;
            } else if ('%' == c) {
                uriIndex += 3;
            } else {
                uriIndex++;
            }
        }

        return taintData;
    }

	/**
	 * Logs the mismatch at debug level and returns null, which the propagators hand back as their
	 * own result.
	 */
	private static TaintData[] recordError(String errorMsg, String before, String after, String encoding) {
		VMLog.debug(LogCategory.TAINTING, errorMsg +
				" textBefore:" + before + " textAfter:" + after + " ecoding:" + encoding);
		return null;
	}

	/**
	 * Characters that encode() writes without a %XX escape: ASCII letters, digits, '-', '_', '.',
	 * '*', and space, which is written as '+'.
	 */
	final static BitSet dontNeedEncoding;
	/**
	 * Subtracting this turns the 'a' to 'f' that Character.forDigit returns into 'A' to 'F'.
	 */
	final static int caseDiff = ('a' - 'A');
	static {

		dontNeedEncoding = new java.util.BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /* encoding a space to a + is done in the encode() method */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

    /**
     * A null charset name throws NullPointerException, and an illegal or unknown one throws
     * UnsupportedEncodingException, both before s is read. Returns s itself when no character
     * needed changing.
     */
    static String encode(String s, String enc) throws UnsupportedEncodingException {

    	boolean needToChange = false;
    	StringBuffer out = new StringBuffer(s.length());
    	CharArrayWriter charArrayWriter = new CharArrayWriter();
    	Charset charset;
    	if (enc == null)
    		throw new NullPointerException("charsetName");
    	try {
    		charset = Charset.forName(enc);
    	} catch (IllegalCharsetNameException e) {
    		throw new UnsupportedEncodingException(enc);
    	} catch (UnsupportedCharsetException e) {
    		throw new UnsupportedEncodingException(enc);
    	}

    	int c;
    	// Characters needing escapes are gathered into a maximal run and converted to bytes in one
    	// step, so a multi-char sequence is encoded as a whole.
    	for (int i = 0; i < s.length();) {
    		c = s.charAt(i);
    		if (dontNeedEncoding.get(c)) {
    			if (c == ' ') {
    				c = '+';
    				needToChange = true;
    			}
    			out.append((char) c);
    			i++;
    		} else {
    			// convert to external encoding before hex conversion
    			do {
    				charArrayWriter.write(c);
    				/*
    				 * If this character represents the start of a Unicode
    				 * surrogate pair, then pass in two characters. It's not clear
    				 * what should be done if a bytes reserved in the surrogate
    				 * pairs range occurs outside of a legal surrogate pair. For
    				 * now, just treat it as if it were any other character.
    				 */
    				if (c >= 0xD800 && c <= 0xDBFF) {
    					// A valid high and low surrogate pair is written as two chars, and i steps
    					// past both.
    					if ((i + 1) < s.length()) {
    						int d = s.charAt(i + 1);
    						if (d >= 0xDC00 && d <= 0xDFFF) {
    							charArrayWriter.write(d);
    							i++;
    						}
    					}
    				}
    				i++;
    			} while (i < s.length() && !dontNeedEncoding.get(c = s.charAt(i)));

    			charArrayWriter.flush();
                String str = new String(charArrayWriter.toCharArray());
                byte[] ba = str.getBytes(charset.name());
                // Each byte becomes '%' plus two upper-case hex digits, high nibble first. The &
                // 0xF masks the sign extension of negative bytes. Example: '/' is 0x2F and gives
                // "%2F".
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                // Cleared so that the next run does not emit these characters again.
                charArrayWriter.reset();
                needToChange = true;
            }
        }

        return (needToChange ? out.toString() : s);
    }
}
