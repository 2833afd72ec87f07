/*
 * Runs each real String operation first, then gives the result per-character taint derived from
 * the inputs' taint, read and written through TaintingService. Most methods follow one pattern:
 * read the source TaintData array, ask taintDataOps whether any work is needed (requiresCopy,
 * requiresSlice, requiresConcat, requiresReplaceCharSequence), and only then build and attach new
 * data with setTaintDataDeprecated. Conversions to a fresh char or byte array attach a clone of
 * the string's taint array. Copies into existing arrays go through updateTaintData. For tainted
 * input, split uses its own single-character fast path and builds each piece with the trampoline's
 * substring(data, from, to) call.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.utils.StringCharsetUtils;

/**
 * Carries taint data from source strings over to the results of the delegated String methods.
 */
public class StringTrampolineImpl extends StringTrampoline {

    /**
     * Every method reads source taint and writes result taint through this service.
     */
    private final TaintingService taintingService;
    /**
     * Decides whether taint must be copied, sliced, concatenated or replaced, and builds the
     * resulting arrays.
     */
    private final TaintDataOperations taintDataOps;

    public StringTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
        // This runs after both fields are assigned, so a TestStringTrampolineImpl returned by
        // getImpl() receives a fully usable instance through test(this).
        if (getImpl() instanceof TestStringTrampolineImpl)
            ((TestStringTrampolineImpl) getImpl()).test(this);
    }

    @Override
    protected byte[] RI_getBytes(String string, Object charset) {
        // Delegates to the static getBytes, so the conversion needs no instance.
        return getBytes(string, charset);
    }

    public static byte[] getBytes(String string, Object charset) {
        // The charset argument must be a java.nio.charset.Charset; any other type fails the cast
        // with ClassCastException.
        return StringCharsetUtils.getBytes(string, (Charset) charset);
    }

    @Override
    protected final String toLowerCaseImpl(String string) {
        String result = string.toLowerCase();
        // Taint moves across only when the result lines up index for index with the source; see
        // propagateTaintForCaseChange.
        propagateTaintForCaseChange(string, result);
        return result;
    }

    @Override
    protected final String toUpperCaseImpl(String string) {
        final String result = string.toUpperCase();
        propagateTaintForCaseChange(string, result);
        return result;
    }

    @Override
    protected final String toLowerCaseImpl(String string, Object param) {
        String result = string.toLowerCase((Locale) param);
        propagateTaintForCaseChange(string, result);
        return result;
    }

    @Override
    protected final String toUpperCaseImpl(String string, Object param) {
        String result = string.toUpperCase((Locale) param);
        propagateTaintForCaseChange(string, result);
        return result;
    }

    /**
     * Case mapping can change length, e.g. upper-casing German ß gives SS, turning 1 char into 2,
     * so index i of the result would no longer match index i of the source. In that case the
     * method returns early and the result stays untainted.
     */
    private void propagateTaintForCaseChange(String originalString, String newString) {
        if (newString.length() != originalString.length())
            return;
        TaintData[] data = taintingService.getTaintData(originalString);
        boolean requiresCopy = taintDataOps.requiresCopy(data);
        if (!requiresCopy)
            return;
        // Lengths were checked equal, so the copied array's entries still describe the same
        // positions in the result.
        taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(data));
    }

    @Override
    protected final String substringImpl(String string, int beginIndex) {
        // The real substring runs first, so bad indices throw StringIndexOutOfBoundsException
        // before any taint is read.
        String result = string.substring(beginIndex);
        TaintData[] data = taintingService.getTaintData(string);

        // The slice runs from beginIndex to the source length, e.g. substring(3) of a 10-char
        // string takes taint indices 3 up to 10.
        boolean requiresSlice = taintDataOps.requiresSlice(data, beginIndex, string.length());
        if (!requiresSlice)
            return result;
        taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, beginIndex, string.length()));
        return result;
    }

    @Override
    protected final String substringImpl(String string, int start, int end) {
        String result = string.substring(start, end);
        TaintData[] data = taintingService.getTaintData(string);

        boolean requiresSlice = taintDataOps.requiresSlice(data, start, end);
        if (!requiresSlice)
            return result;
        taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));
        return result;
    }

    @Override
    protected final CharSequence subSequenceImpl(String string, int start, int end) {
        // subSequence is served by substring, so its result is a String that gets the same slice
        // as substring(start, end).
        String result = string.substring(start, end);
        TaintData[] data = taintingService.getTaintData(string);

        boolean requiresSlice = taintDataOps.requiresSlice(data, start, end);
        if (!requiresSlice)
            return result;
        taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));
        return result;
    }

    @Override
    protected final String concatImpl(String string, String param) {

        String result = string.concat(param);
        int length = result.length();
        // An empty result has nothing to carry, so both lookups are skipped.
        if (length > 0) {
            TaintData[] lowerCopy = taintingService.getTaintData(string);
            TaintData[] upperCopy = taintingService.getTaintData(param);
            boolean requiresConcat = taintDataOps.requiresConcat(lowerCopy, upperCopy, length);
            if (!requiresConcat)
                return result;
            // Both source lengths are passed so the parameter's taint lands after the receiver's,
            // e.g. "ab".concat("cde") puts the taint of param index 0 at result index 2.
            taintingService.setTaintDataDeprecated(result, taintDataOps.concat(lowerCopy, string.length(), upperCopy, param.length()));
        }
        return result;
    }

    @Override
    protected final String replaceImpl(String string, char oldChar, char newChar) {
        final String result = string.replace(oldChar, newChar);
        TaintData[] sourceData = taintingService.getTaintData(string);
        if (taintDataOps.requiresCopy(sourceData)) {
            TaintData[] newData = taintDataOps.copy(sourceData);
            // replace(char, char) keeps the length, so indices still match; each position that
            // held oldChar now holds newChar instead of input text, so its taint is cleared.
            for (int idx = 0; idx < string.length(); idx++) {
                char chr = string.charAt(idx);
                if (chr == oldChar) {
                    newData[idx] = null;
                }
            }
            taintingService.setTaintDataDeprecated(result, newData);
        }
        return result;
    }

    @Override
    protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement) {

        // A null pattern stays null, so String.replace throws NullPointerException just as the
        // plain call would.
        String stringPattern = pattern == null ? null : pattern.toString();
        String stringReplacement;
        // Exact class checks, not instanceof, pick the three types whose taint the service can
        // read; subclasses and other CharSequences fall to the last branch and contribute no
        // taint.
        Class<?> replacementClass = replacement == null ? null : replacement.getClass();

        TaintData[] replacementTaint;
        if (replacementClass == String.class) {
            stringReplacement = (String) replacement;
            replacementTaint = taintingService.getTaintData(stringReplacement);
        } else if (replacementClass == StringBuilder.class) {
            stringReplacement = replacement.toString();
            replacementTaint = taintingService.getTaintData((StringBuilder) replacement);
        } else if (replacementClass == StringBuffer.class) {
            // Locking the buffer keeps its text and its taint from being read at different moments
            // while another thread appends.
            synchronized (replacement) {
                stringReplacement = replacement.toString();
                replacementTaint = taintingService.getTaintData((StringBuffer) replacement);
            }
        } else {
            stringReplacement = replacement == null ? null : replacement.toString();
            replacementTaint = null;
        }

        String result = string.replace(stringPattern, stringReplacement);

        int resultLength = result.length();
        // The same instance means nothing was replaced, so the source's own taint already applies;
        // an empty result has nothing to taint.
        if (result == string || resultLength == 0) {
            return result;
        }

        TaintData[] stringTaint = taintingService.getTaintData(string);
        boolean requiresReplaceCharSequence = taintDataOps.requiresReplaceCharSequence(stringTaint, replacementTaint, resultLength);
        if (!requiresReplaceCharSequence)
            return result;
        // The replacement's length is read from the original CharSequence, alongside its taint
        // captured above.
        taintingService.setTaintDataDeprecated(result, taintDataOps.replaceCharSequence(string, stringTaint, stringPattern,
                                                                                        replacement.length(),
                                                                                        replacementTaint, resultLength));
        return result;
    }

    @Override
    protected final String[] splitImpl(String data, String regex, int limit) {
        // Untainted input goes straight to the plain JDK split.
        if (data == null ||
            regex == null ||
            taintingService.getTaintData(data) == null) {

            return data.split(regex, limit);
        }

        // If Regex string is a single non-meta character string, just do fast hand coded alternate to regex system.
        char ch = 0;
        // Mirrors String.split's fast path. It accepts a single char that is not a regex
        // metacharacter, or a backslash plus a char that is not an ASCII digit or letter. Each (x
        // - lo) | (hi - x) term is negative only when x lies outside lo..hi, e.g. '.' gives '.' -
        // '0' = -2, so it is not a digit. ch is assigned inside the test and becomes the
        // separator. Surrogates are excluded because a single-char indexOf cannot match a pair.
        if (((regex.length() == 1 &&
              ".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1) ||
             (regex.length() == 2 &&
              regex.charAt(0) == '\\' &&
              (((ch = regex.charAt(1)) - '0') | ('9' - ch)) < 0 &&
              ((ch - 'a') | ('z' - ch)) < 0 &&
              ((ch - 'A') | ('Z' - ch)) < 0)) &&
            (ch < Character.MIN_HIGH_SURROGATE ||
             ch > Character.MAX_LOW_SURROGATE)) {

            int off = 0;
            int next = 0;

            final int count = data.length();
            int end = count;
            boolean limited = limit > 0;
            final ArrayList<String> list = new ArrayList<String>();
            // With a positive limit, the first limit - 1 separators cut pieces, and the rest
            // becomes the last piece with its separators kept. Example: "a,b,c" with limit 2 adds
            // "a", then "b,c", and breaks.
            while ((next = data.indexOf(ch, off)) != -1) {
                if (!limited || list.size() < limit - 1) {
                    list.add(substring(data, off, next));
                    off = next + 1;
                } else {    // last one
                    list.add(substring(data, off, end));
                    off = count;
                    break;
                }
            }
            // If no match was found, return this
            if (off == 0)
                return new String[]{data};

            // Add remaining segment
            if (!limited || list.size() < limit)
                list.add(substring(data, off, count));

            // Construct result
            int resultSize = list.size();
            // Limit 0 drops trailing empty pieces as String.split does. For "a,b,," the list
            // ["a","b","",""] shrinks to ["a","b"]; a negative limit keeps them.
            if (limit == 0) {
                while (resultSize > 0 && list.get(resultSize - 1).length() == 0) {
                    resultSize--;
                }
            }
            String[] result = new String[resultSize];
            return list.subList(0, resultSize).toArray(result);
        }
        // Any other regex falls back to Pattern.split, with the pattern compiled again on each
        // call.
        return Pattern.compile(regex).split(data, limit);
    }

    @Override
    protected final String[] splitImpl(String string, String param) {

        if (string != null &&
            param != null &&
            taintingService.getTaintData(string) != null) {

            // Tainted input is routed to the three-argument split with limit 0, which is what
            // String.split(regex) means.
            return split(string, param, 0);
        }
        return string.split(param);
    }

    @Override
    protected final String trimImpl(String string) {

        String result = string.trim();
        TaintData[] sourceData = taintingService.getTaintData(string);
        // The same instance means nothing was trimmed, so existing taint already fits; untainted
        // or all-whitespace input has nothing to carry.
        if (result == string ||
            sourceData == null ||
            result.length() <= 0)
            return result;

        int startSectionIndex;
        int endSectionIndex;

        startSectionIndex = findFirstKeptCharacterInTrim(string);
        // trim strips chars <= ' ' from both ends, so the kept section starts at the first kept
        // char and spans result.length(), e.g. "  ab " gives 2 to 4.
        endSectionIndex = startSectionIndex + result.length();

        boolean requiresSlice = taintDataOps.requiresSlice(sourceData, startSectionIndex, endSectionIndex);
        if (!requiresSlice)
            return result;
        taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, startSectionIndex, endSectionIndex));
        return result;
    }

    /**
     * Uses the same <= ' ' rule as String.trim, so the computed start matches what trim removed.
     */
    private int findFirstKeptCharacterInTrim(String string) {
        int ptr = 0;

        while (ptr < string.length() && string.charAt(ptr) <= ' ') {
            ptr++;
        }
        return ptr;
    }

    @Override
    protected char[] toCharArrayImpl(String string) {

        char[] chars = string.toCharArray();
        if (taintingService.isTainted(string)) {
            chars = taintToCharArray(string, chars);
        }
        return chars;
    }

    private final char[] taintToCharArray(String string, char[] chars) {

        TaintData[] taintData = taintingService.getTaintData(string);
        // The clone gives the char array its own taint array, though the TaintData elements are
        // shared; setTaintData pads or truncates it to the array length.
        TaintData[] newTaintData = taintData.clone();
        taintingService.setTaintData(chars, newTaintData);
        return chars;
    }

    @Override
    protected byte[] getBytesImpl(String string) throws UnsupportedEncodingException {

        byte[] bytes = RI_getBytes(string);
        if (taintingService.isTainted(string)) {
            bytes = taintGetBytes(string, bytes);
        }
        return bytes;
    }

    private final byte[] taintGetBytes(String string, byte[] bytes) {

        // Taint is attached only when there is one byte per char, so byte i comes from char i;
        // multibyte output would misalign indices and stays untainted.
        if (bytes.length == string.length()) {
            TaintData[] taintData = taintingService.getTaintData(string);
            TaintData[] newTaintData = taintData.clone();
            taintingService.setTaintData(bytes, newTaintData);
        }
        return bytes;
    }

    @Override
    protected byte[] getBytesImpl(String string, String charset) throws UnsupportedEncodingException {

        byte[] bytes = RI_getBytes(string, charset);
        if (taintingService.isTainted(string))
            bytes = taintGetBytes(string, bytes);
        return bytes;
    }

    @Override
    protected byte[] getBytesImpl(String string, Object charset) {
        byte[] bytes = RI_getBytes(string, charset);
        if (taintingService.isTainted(string))
            bytes = taintGetBytes(string, bytes);
        return bytes;
    }

    @Override
    protected void getBytesImpl(String from, int fromOffset, int fromEnd, byte[] to, int toOffset) {
        // Only taint moves here: the entries for chars fromOffset to fromEnd are written into the
        // target's taint starting at toOffset.
        TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd - fromOffset);
    }

    @Override
    protected void getCharsImpl(String from, int fromOffset, int fromEnd, char[] to, int toOffset) {
        // Same taint range copy as the byte variant, into the target char array's taint.
        TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd - fromOffset);
    }

    @Override
    protected String valueOfImpl(char[] chars, int offset, int count) {

        // When the array is tainted, its whole taint array is passed along with offset and count
        // to newTaintedString.
        TaintData[] taintData = taintingService.getTaintData(chars);
        if (taintData != null)
            return taintingService.newTaintedString(chars, offset, count, taintData);
        else
            return new String(chars, offset, count);
    }
}
