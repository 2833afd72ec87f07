/*
 * Keeps taint data lined up with the results of intercepted JDK and library calls: path
 * normalising and resolving, array copies, regex replacement, URI, URL and path coding, Base64 and
 * SQL encoding. Each hook reads the input's taint through TaintingService and derives taint for
 * the result. Where the transformation is known, it maps taint position by position; otherwise it
 * spreads taint with the fuzzy copy of TaintDataOperations. Path hooks return Action.NOP for
 * untainted input so the original call runs, or a ReturnAction carrying a taint-aware result.
 * Private Matcher, Pattern, URI and UnixPath state is reached through FieldAccess and MethodAccess
 * handles.
 */
package valvirel.core.tainting;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.tainting.io.UnixFileSystemWithTaintPropagation;
import valvirel.core.tainting.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.trampolines.TaintPropagationTrampoline;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

public class TaintPropagationTrampolineImpl extends TaintPropagationTrampoline {
    /**
     * Loaded in the static initializer without being initialised; null when the class cannot be
     * found, in which case the BASE64Encoder hooks return their result unchanged.
     */
    private static final Class<?> BASE64_ENCODER;
    private static final Class<?> BASE64_DECODER;
    private final TaintingService taintingService;
    private final TaintDataOperations taintDataOps;
    /**
     * Used only for resolve; normalize is called statically on the class instead.
     */
    private final WinNTFileSystemWithTaintPropagation winntFileSystemPropagation;

    public TaintPropagationTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        this.winntFileSystemPropagation = new WinNTFileSystemWithTaintPropagation(taintingService);
    }

    /**
     * Same as the public constructor, but passes the class-loading hierarchy check flag to the
     * superclass.
     */
    TaintPropagationTrampolineImpl(boolean shouldVerifyClassLoadingHierarchy, TaintingService taintingService,
                                   TaintDataOperations taintDataOps) {
        super(shouldVerifyClassLoadingHierarchy);
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        this.winntFileSystemPropagation = new WinNTFileSystemWithTaintPropagation(taintingService);
    }


    @Override
    public Object normalizeUnixPath(String path) {
        // An untainted path gets NOP so the original normalize runs; a tainted one gets the
        // taint-aware normalize result as the return value.
        if (taintingService.isNotTainted(path))
            return Action.NOP;
        return new ReturnAction(UnixFileSystemWithTaintPropagation.normalize(path));
    }

    @Override
    public Object normalizeWinNTPath(String path) {
        if (taintingService.isNotTainted(path))
            return Action.NOP;
        return new ReturnAction(WinNTFileSystemWithTaintPropagation.normalize(path));
    }

    @Override
    protected Object resolveWinNTPath(String parent, String child) {
        // The original resolve runs only when both parts are untainted; one tainted part is enough
        // to use the taint-aware resolve.
        if (taintingService.isNotTainted(parent) && taintingService.isNotTainted(child))
            return Action.NOP;
        return new ReturnAction(winntFileSystemPropagation.resolve(parent, child));
    }

    @Override
    protected void arraycopyImpl(Object from, int fromOffset, Object to, int toOffset, int length) {
        // Taint is copied only between two byte arrays or two char arrays; any other pair, such as
        // int[] or a byte-to-char copy, moves no taint.
        if (from instanceof byte[] && to instanceof byte[]) {
            bytecopyImpl((byte[]) from, fromOffset, (byte[]) to, toOffset, length);
        } else if (from instanceof char[] && to instanceof char[]) {
            charcopyImpl((char[]) from, fromOffset, (char[]) to, toOffset, length);
        }
    }

    private void bytecopyImpl(byte[] from, int fromOffset, byte[] to, int toOffset, int length) {
        // The whole source taint array, which may be null for an untainted source, is handed over
        // with both offsets and the length, so updateTaintData picks out the copied range.
        final TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, length);
    }

    private void charcopyImpl(char[] from, int fromOffset, char[] to, int toOffset, int length) {
        final TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, length);
    }


    /**
     * hook for java.util.Arrays.copyOf(byte[], int)
     */
    @Override
    protected byte[] copyOfImpl(byte[] from, int length) {
        // The data is copied first so the taint array can be sized the same way; a 4-byte source
        // copied to length 6 gets taint [t0,t1,t2,t3,null,null], matching the zero padding.
        final byte[] to = Arrays.copyOf(from, length);
        copyOfImpl(from, length, to);
        return to;
    }

    private void copyOfImpl(byte[] from, int length, byte[] to) {
        final TaintData[] fromData = taintingService.getTaintData(from);

        // An untainted source leaves the new array without any taint data.
        if (fromData != null) {
            final TaintData[] toData = Arrays.copyOf(fromData, length);
            taintingService.setTaintData(to, toData);
        }
    }


    /**
     * hook for java.util.Arrays.copyOf(char[], int)
     */
    @Override
    protected char[] copyOfImpl(char[] from, int length) {
        final char[] to = Arrays.copyOf(from, length);
        copyOfImpl(from, length, to);
        return to;
    }

    private void copyOfImpl(char[] from, int length, char[] to) {
        final TaintData[] fromData = taintingService.getTaintData(from);

        if (fromData != null) {
            final TaintData[] toData = Arrays.copyOf(fromData, length);
            taintingService.setTaintData(to, toData);
        }
    }


    /**
     * hook for java.util.Arrays.copyOfRange(byte[], int, int)
     */
    @Override
    protected byte[] copyOfRangeImpl(byte[] from, int fromStart, int fromEnd) {
        final byte[] to = Arrays.copyOfRange(from, fromStart, fromEnd);
        copyOfImpl(from, fromStart, fromEnd, to);
        return to;

    }

    private void copyOfImpl(byte[] from, int fromStart, int fromEnd, byte[] to) {
        final TaintData[] fromData = taintingService.getTaintData(from);

        if (fromData != null) {
            // The same bounds as the data copy keep taint aligned; fromStart 2 and fromEnd 5 give
            // taint entries 2 to 4 for the three copied bytes.
            final TaintData[] toData = Arrays.copyOfRange(fromData, fromStart, fromEnd);
            taintingService.setTaintData(to, toData);
        }
    }


    /**
     * hook for java.util.Arrays.copyOfRange(char[], int, int)
     */
    @Override
    protected char[] copyOfRangeImpl(char[] from, int fromStart, int fromEnd) {
        final char[] to = Arrays.copyOfRange(from, fromStart, fromEnd);
        copyOfImpl(from, fromStart, fromEnd, to);
        return to;
    }

    private void copyOfImpl(char[] from, int fromStart, int fromEnd, char[] to) {
        final TaintData[] fromData = taintingService.getTaintData(from);

        if (fromData != null) {
            final TaintData[] toData = Arrays.copyOfRange(fromData, fromStart, fromEnd);
            taintingService.setTaintData(to, toData);
        }
    }

    @Override
    protected Object appendReplacementImpl(Matcher matcher, StringBuffer sb, String replacement) {
        // With an untainted replacement the call is delegated directly and the buffer's existing
        // taint is left as it is.
        final TaintData[] replacementTaint = taintingService.getTaintData(replacement);
        if (replacementTaint == null) // short cut propagate non-tainted
            return matcher.appendReplacement(sb, replacement);

        // HACK use old length to determine start point
        final int oldLength = sb.length();
        // Read before appendReplacement, which moves lastAppendPosition to the match end; the sum
        // with oldLength is where replacement output begins, e.g. length 10, last append 3 and
        // match start 7 put it at 14.
        final int interveningTextLength = matcher.start() - lastAppendPositionOf(matcher);

        matcher.appendReplacement(sb, replacement);

        TaintData[] resultData = taintingService.getTaintData(sb);
        // A buffer without taint gets a fresh array only when TaintDataOperations accepts the new
        // length; otherwise the result stays untainted.
        if (resultData == null && taintDataOps.shouldPropagateRegexReplacementTaint(sb.length()))
            resultData = taintDataOps.allocatePropagateRegexReplacementTaint(sb.length(), sb.capacity());

        if (resultData != null) {
            // propagate
            propagateReplacementTaint(resultData, oldLength + interveningTextLength, replacement, replacementTaint, matcher);

            // record result
            taintingService.updateTaintData(sb, replacementTaint, resultData);
        }

        // Returns the matcher, as Matcher.appendReplacement does, so callers can chain the call.
        return matcher;
    }

    @Override
    protected Object appendReplacementImpl(Matcher matcher, StringBuilder sb, String replacement) {
        final TaintData[] replacementTaint = taintingService.getTaintData(replacement);
        if (replacementTaint == null) // short cut propagate non-tainted
            return appendReplacementStringBuilderAccess.invoke(matcher, sb, replacement);

        // HACK use old length to determine start point
        final int oldLength = sb.length();
        final int interveningTextLength = matcher.start() - lastAppendPositionOf(matcher);

        appendReplacementStringBuilderAccess.invoke(matcher, sb, replacement);

        TaintData[] resultData = taintingService.getTaintData(sb);
        if (resultData == null && taintDataOps.shouldPropagateRegexReplacementTaint(sb.length()))
            resultData = taintDataOps.allocatePropagateRegexReplacementTaint(sb.length(), sb.capacity());

        if (resultData != null) {
            // propagate
            propagateReplacementTaint(resultData, oldLength + interveningTextLength, replacement, replacementTaint, matcher);

            // record result
            taintingService.updateTaintData(sb, replacementTaint, resultData);
        }

        return matcher;
    }

    /**
     * Walks the replacement with the escape rules of Matcher.appendReplacement, writing taint for
     * literal output characters and stepping over the slots filled with group text, whose taint is
     * left untouched.
     */
    private void propagateReplacementTaint(TaintData[] data, int replacementStart, String replacement, TaintData[] replacementTaint, Matcher matcher) {
        int dataPtr = replacementStart;
        int replacementPtr = 0;
        while (replacementPtr < replacement.length()) {
            final char nextChar = replacement.charAt(replacementPtr);
            switch (nextChar) {
                case '\\':
                    // A backslash emits only the character after it, so that character's taint is
                    // used: "a\$b" produces "a$b" with taints t0, t2, t3.
                    data[dataPtr++] = replacementTaint[replacementPtr + 1];
                    replacementPtr += 2;

                    break;
                case '$':
                    replacementPtr++;
                    int refNum;
                    {
                        final char groupChar = replacement.charAt(replacementPtr);

                        if (groupChar != '{') {
                            // The first character after '$' is taken as a group number, and
                            // further digits are added only while the number stays within
                            // groupCount; with 3 groups "$12" yields group 1, and '2' is handled
                            // as a literal next.
                            int maybeRefNum = groupChar - '0'; // @see java.util.regex.Matcher.appendReplacement
                            replacementPtr++;
                            for (; replacementPtr < replacement.length(); replacementPtr++) {
                                final char maybeDigit = replacement.charAt(replacementPtr);
                                if (maybeDigit < '0' || maybeDigit > '9')
                                    break;
                                final int newRefNum = 10 * maybeRefNum + (maybeDigit - '0');
                                if (matcher.groupCount() < newRefNum)
                                    break;
                                maybeRefNum = newRefNum;
                            }
                            refNum = maybeRefNum;
                        }
                        else {
                            // For ${name} the name runs from after '{' up to the next '}'; the
                            // scan starts one past that, so the name has at least one character,
                            // and its number comes from Pattern.namedGroups.
                            final int groupNameStart = replacementPtr + 1;
                            for (replacementPtr += 2; replacement.charAt(replacementPtr) != '}'; replacementPtr++); // no reason to worry about malformed input
                            final String groupName = replacement.substring(groupNameStart, replacementPtr);

                            final Pattern pattern = parentPatternOf(matcher);
                            replacementPtr++;
                            refNum = namedGroups(pattern).get(groupName);
                        }
                    }

                    // Group text fills end minus start output slots, which are skipped without
                    // writing; a group that did not take part has start -1 and adds no characters.
                    final int start = matcher.start(refNum);
                    final int end = matcher.end(refNum);
                    if (start != -1 && end != -1)
                        dataPtr += end - start;
                    // else emptyish so no need to skip taint data
                    break;
                default:
                    // A plain character copies one to one, so its taint moves across unchanged.
                    data[dataPtr++] = replacementTaint[replacementPtr++];
                    break;
            }
        }
    }

    private static Pattern parentPatternOf(Matcher matcher) {
        return (Pattern) matcherParentPatternAccess.getObject(matcher);
    }

    private static int firstOf(Matcher matcher) {
        return matcherFirstAccess.getInt(matcher);
    }

    /**
     * The index in the matcher's input where the previous append stopped; text from there up to
     * the match start is copied before the replacement.
     */
    private static int lastAppendPositionOf(Matcher matcher) {
        return lastAppendPositionAccess.getInt(matcher);
    }

    private static void setLastAppendPosition(Matcher matcher, int value) {
        lastAppendPositionAccess.setInt(matcher, value);
    }

    private static int lastOf(Matcher matcher) {
        return matcherLastAccess.getInt(matcher);
    }

    private static Map<String, Integer> namedGroups(Pattern pattern) {
        return (Map<String, Integer>) namedGroupsAccess.invoke(pattern);
    }

    @Override
    protected Object quoteReplacementImplAction(String s) {
        // Wrapping the result in a ReturnAction makes it replace the value of the original
        // quoteReplacement.
        return new ReturnAction(quoteReplacementImpl(s));
    }

    /**
     * Escapes '\\' and '$' like Matcher.quoteReplacement and, where needed,
     * expands the taint data of the input so that it lines up with the result.
     *
     * @return a tainted string if the input taint has to be expanded,
     * otherwise a normal string or potentially the same reference as the input string
     */
    final String quoteReplacementImpl(final String replacementString) {
        // roughly follow the java.util.regex.Matcher.quoteReplacement implementation

        int resultSize = replacementString.length();
        // Each '\\' or '$' gains one escaping backslash; "a$b\\" of 4 characters becomes 6.
        for (int i = 0; i < replacementString.length(); i++) {
            final char c = replacementString.charAt(i);
            if (c == '\\' || c == '$') {
                resultSize++;
            }
        }

        // With nothing to escape, the input instance is returned, so its own taint stays attached.
        if (resultSize == replacementString.length())
            return replacementString;

        // perform quote logic blind
        char[] resultData = new char[resultSize];
        int rptr = 0; // result pointer
        for (int i = 0; i < replacementString.length(); i++) {
            final char c = replacementString.charAt(i);
            if (c == '\\' || c == '$') {
                resultData[rptr++] = '\\';
            }
            resultData[rptr++] =c ;
        }

        final TaintData[] originalTaint = taintingService.getTaintData(replacementString);
        // TaintDataOperations decides from the original taint and the new size; when no expansion
        // is needed the quoted text is returned without taint.
        if (!taintDataOps.requiresExpandForMatcherQuoteReplacement(originalTaint, resultSize))
            return new String(resultData);

        final TaintData[] resultTaint = new TaintData[resultSize];
        int resultPointer = 0;
        // An escaped character's taint is also put on its inserted backslash: "a$" with taints
        // [x,y] becomes "a\$" with [x,y,y].
        for (int i = 0; i < replacementString.length(); i++) {
            char c = replacementString.charAt(i);
            final TaintData charTaint = originalTaint[i];
            if (c == '\\' || c == '$') {
                resultTaint[resultPointer++] = charTaint;
            }
            resultTaint[resultPointer++] = charTaint;
        }

        return taintingService.newTaintedString(resultData, resultTaint);
    }

    /**
     * Pass-throughs to TaintingService used by the URL and path coding hooks below.
     */
    public TaintData[] getTaintData(final String string) {
        return taintingService.getTaintData(string);
    }

    public String newTaintedString(final String string, final TaintData[] data) {
        return taintingService.newTaintedString(string, data);
    }

    @Override
    public void UnixUriUtils_toUri(Object unixPath, URI uri){
        // Reads UnixPath's private byte path; an untainted path leaves the URI unchanged.
        byte [] path = SUN_NIO_FS_UNIX_PATH.getObject(unixPath);
        if (taintingService.isNotTainted(path))
            return;
        TaintData[] taintData= taintingService.getTaintData(path);
        // The URI's cached string is read, retainted by mapping path bytes to URI characters, and
        // written back so that later reads of the string field see the tainted version.
        String uriE= JAVA_NET_URI_STRING.getObject(uri);
        final TaintData[] toData = URLCoderTainter.propagateTaintFromPathToUri(path, taintData, uriE);
        uriE = taintingService.newTaintedString(uriE, toData);
        JAVA_NET_URI_STRING.setString(uri, uriE);
    }

    @Override
    public void UnixUriUtils_fromUri(URI uri, Object unixPath) {
        final String uriString = uri.toString();
        if (taintingService.isNotTainted(uriString))
            return;

        if (!uriString.startsWith("file:///"))
            return; // something we cannot parse

        final TaintData[] taintData = taintingService.getTaintData(uriString);
        byte[] path = SUN_NIO_FS_UNIX_PATH.getObject(unixPath);
        final TaintData[] pathTaintData = URLCoderTainter.propapagateTaintFromUriToPath(uriString, taintData, path);

        // The mapped taint is set on UnixPath's own byte array in place.
        taintingService.setTaintData(path, pathTaintData);
    }

    @Override
    protected String URLEncoder_encodeImpl(String plainText, String encoding, String encodedText) {
        final TaintData[] plainInputTaintData = getTaintData(plainText);
        // Null or empty input taint leaves the encoder's output as it is.
        if (plainInputTaintData == null || plainInputTaintData.length == 0)
            return encodedText;

        // When encoding changed nothing the plain input instance is returned, so its taint is kept
        // with no mapping; "abc" stays "abc".
        if (plainText.equals(encodedText))
            return plainText;

        try {
            final TaintData[] encodedTextTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(
                    plainInputTaintData, plainText, encodedText, encoding);
            return newTaintedString(encodedText, encodedTextTaintData);
        } catch (Exception failed) {
            // Any mapping failure goes to the built-in self test when that is enabled, then the
            // untainted encoded text is returned so the encode call still completes.
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
            return encodedText;
        }
    }

    @Override
    protected String URLDecoder_decodeImpl(String encodedText, String encoding, String decodedText) {
        final TaintData[] encodedTextTaintData = getTaintData(encodedText);
        if (encodedTextTaintData == null || encodedTextTaintData.length == 0)
            return decodedText;

        // Mirror of the encode case: equal text returns the tainted encoded instance.
        if (encodedText.equals(decodedText))
            return encodedText;

        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncoded(
                    encodedTextTaintData, encodedText, decodedText, encoding);
            return newTaintedString(decodedText, newTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
            return decodedText;
        }
    }

    /**
     * in contrast to URLEncoder.encode this method always propagates to UTF-8
     */
    @Override
    protected String ParseUtil_encodePathImpl(String plainText, boolean flag, String encodedText) {
        final TaintData[] plainInputTaintData = getTaintData(plainText);
        if (plainInputTaintData == null || plainInputTaintData.length == 0)
            return encodedText;

        if (plainText.equals(encodedText))
            return plainText;

        try {
            final TaintData[] encodedTextTaintData = URLCoderTainter.propagateTaintingFromPlainToEncode(
                    plainInputTaintData, plainText, encodedText, "UTF-8");
            return newTaintedString(encodedText, encodedTextTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
            return encodedText;
        }
    }

    @Override
    protected String ParseUtil_decodeImpl(String encodedText, String decodedText) {
        final TaintData[] encodedTextTaintData = getTaintData(encodedText);
        if (encodedTextTaintData == null || encodedTextTaintData.length == 0)
            return decodedText;

        if (encodedText.equals(decodedText))
            return encodedText;

        try {
            final TaintData[] newTaintData = URLCoderTainter.propagateTaintingFromEncoded(
                    encodedTextTaintData, encodedText, decodedText, "UTF-8");
            return newTaintedString(decodedText, newTaintData);
        } catch (Exception failed) {
            BuiltInSelfTest.TAINTING.failIfEnabled(failed);
            return decodedText;
        }
    }

    @Override
    protected byte[] ApacheBase64_encodeBase64Impl(byte[] inputData, byte[] returnData) {
        // Base64 changes length, 3 input bytes to 4 output characters, so taint is spread over the
        // result by fuzzy copy instead of mapped per position.
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] ApacheBase64_decodeBase64Impl(byte[] inputData, byte[] returnData) {
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_encodeImpl(byte[] inputData, byte[] returnData) {
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String JavaBase64_encodeToStringImpl(byte[] inputData, String returnData) {
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_decodeImpl(byte[] inputData, byte[] returnData) {
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBase64_decodeImpl(String inputData, byte[] returnData) {
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeImpl(Object thisRef, byte[] inputData, String returnData) {
        // Taint is applied only when the receiver is a sun.misc.BASE64Encoder or subclass and that
        // class was found; otherwise the result passes through.
        if (thisRef == null || BASE64_ENCODER == null || !BASE64_ENCODER.isAssignableFrom(thisRef.getClass()))
            return returnData;
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String JavaBASE64Encoder_encodeBufferImpl(Object thisRef, byte[] inputData, String returnData) {
        if (thisRef == null || BASE64_ENCODER == null || ! BASE64_ENCODER.isAssignableFrom(thisRef.getClass()))
            return returnData;
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected byte[] JavaBASE64Decoder_decodeBufferImpl(Object thisRef, String inputData, byte[] returnData) {
        // Same receiver check against sun.misc.BASE64Decoder, for decoding a string into bytes.
        if (thisRef == null || BASE64_DECODER == null || ! BASE64_DECODER.isAssignableFrom(thisRef.getClass()))
            return returnData;
        propagateTaintData(returnData, taintingService.getTaintData(inputData));
        return returnData;
    }

    @Override
    protected String DefaultEncoder_encodeForSQLImpl(String input, String returnData) {
        // Null values or an unchanged instance need no work, since a returned input already
        // carries its own taint.
        if (input == null || returnData == null || input == returnData)
            return returnData;

        final TaintData[] data = taintingService.getTaintData(input);
        // SQL escaping can change the length, so taint is fuzzy copied to the new length and a new
        // tainted string is returned.
        if (taintDataOps.requiresFuzzyCopy(data, returnData.length()))
            returnData = taintingService.newTaintedString(returnData, taintDataOps.fuzzyCopy(data, returnData.length()));

        return returnData;
    }

    @Override
    public void UnixPath_encode(String input, byte[] result) {
        final TaintData[] fromData = taintingService.getTaintData(input);
        // Taint is set on the encoded byte array in place; a null result is skipped.
        if (result != null && taintDataOps.requiresFuzzyCopy(fromData, result.length))
            taintingService.setTaintData(result, taintDataOps.fuzzyCopy(fromData, result.length));
    }

    @Override
    public String Util_toString(byte[] data, String result) {
        final TaintData[] fromData = taintingService.getTaintData(data);
        // Returns a new tainted string when fuzzy copying is required, otherwise the decoded
        // string unchanged.
        if (result == null || taintDataOps.requiresFuzzyCopy(fromData, result.length()))
            return taintingService.newTaintedString(result, taintDataOps.fuzzyCopy(fromData, result.length()));

        return result;
    }

    /**
     * Instance handles, under the NET self-test category, used by the two UnixUriUtils hooks.
     */
    FieldAccess<byte[]> SUN_NIO_FS_UNIX_PATH = new FieldAccess<>(
            BuiltInSelfTest.NET, "sun/nio/fs/UnixPath.path");
    FieldAccess<String> JAVA_NET_URI_STRING = new FieldAccess<>(
            BuiltInSelfTest.NET, "java/net/URI.string");

    /*
     * Start - Reflection Tricks
     */

    static {
        Class<?> encoder = null ;
        // Class.forName is called with initialisation off and the system loader; a missing class
        // leaves the field null.
        try {
            encoder = Class.forName("sun.misc.BASE64Encoder", false,
                    ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
        }
        BASE64_ENCODER = encoder;

        Class<?> decoder = null ;
        try {
            decoder = Class.forName("sun.misc.BASE64Decoder", false,
                    ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
        }
        BASE64_DECODER = decoder;
    }

    /**
     * Handles into private Matcher state under the TAINTING self-test category.
     */
    private final static FieldAccess<CharSequence> matcherTextAccess = new FieldAccess<>(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.text");


    private final static FieldAccess matcherFirstAccess = new FieldAccess(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.first");

    private final static FieldAccess lastAppendPositionAccess = new FieldAccess(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.lastAppendPosition");

    private final static FieldAccess matcherLastAccess = new FieldAccess(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.last");

    private final static FieldAccess matcherParentPatternAccess = new FieldAccess(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.parentPattern");

    /**
     * Returns the name-to-number map used to resolve ${name} references.
     */
    private static final MethodAccess namedGroupsAccess = new MethodAccess(
            BuiltInSelfTest.TAINTING, "java/util/regex/Pattern.namedGroups()Ljava/util/Map;");

    /**
     * Handle to Matcher.appendReplacement(StringBuilder, String), called by the StringBuilder
     * hook.
     */
    private static final MethodAccess<?> appendReplacementStringBuilderAccess = new MethodAccess<>(
            BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;");


    /*
     * End - Reflection Tricks
     */


    private void propagateTaintData(byte[] target, TaintData[] data) {
        // Replaces a byte array's taint with a copy stretched or shrunk to its length; a null
        // target, or no copy required, changes nothing.
        if (target != null && taintDataOps.requiresFuzzyCopy(data, target.length))
            taintingService.setTaintData(target, taintDataOps.fuzzyCopy(data, target.length));
    }

    private void propagateTaintData(String target, TaintData[] data) {
        // Sets taint on the existing String instance, so callers can return the same reference
        // they passed in.
        if (target != null && taintDataOps.requiresFuzzyCopy(data, target.length()))
            taintingService.setTaintDataDeprecated(target, taintDataOps.fuzzyCopy(data, target.length()));
    }
}
