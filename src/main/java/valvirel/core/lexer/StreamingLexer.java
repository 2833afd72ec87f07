/*
 * Runs a subclass's lex(DataWrapper) over a stream of string chunks, carrying any unfinished tail
 * from one call into the next. The lex(String, ...) entry point wraps the requested slice and
 * hands it to consumeResult. If nothing is buffered, the chunk is lexed directly. Otherwise the
 * buffered tail and the new chunk are joined into a fresh wrapper first. An INCOMPLETE result
 * saves offset..end, with its taint, in bufferDataWrapper and returns only start..offset; any
 * other result clears that buffer. Chunks must therefore arrive in stream order on one instance.
 */
package valvirel.core.lexer;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.UnsafeUtils;

/**
 * Lexer that can consume its input in consecutive chunks, buffering incomplete data between calls.
 */
public abstract class StreamingLexer {
    /**
     * Kept so that buffered and joined data always get a fresh wrapper, separate from the reused
     * stringWrapper.
     */
    private final StringDataWrapperFactory stringDataWrapperFactory;
    /**
     * Rewrapped by each lex(String, ...) call, so it only ever describes the current chunk.
     */
    private final StringDataWrapper stringWrapper;

    // buffers partial content between lex calls
    private DataWrapper bufferDataWrapper;

    public StreamingLexer(StringDataWrapperFactory stringDataWrapperFactory) {
        this.stringDataWrapperFactory = stringDataWrapperFactory;
        this.stringWrapper = stringDataWrapperFactory.newStringDataWrapper();
    }

    /**
     * If data is empty or offset + length runs past data.length(), this returns PASS without
     * lexing and leaves any buffered tail untouched. For example, "abc" with offset 1 and length 3
     * gives endIndex 4, which is greater than 3.
     */
    public final Result lex(String data, int offset, int length, TaintData[] taintData) {
        int endIndex = offset + length;
        int stringLength = data.length();
        if (stringLength > 0 && endIndex <= stringLength) {
            DataWrapper wrapper = stringWrapper.wrap(data, offset, endIndex, taintData);
            return consumeResult(wrapper);
        } else {
            return Result.PASS;
        }
    }

    /**
     * The content of data wrapper may be partially consumed.
     * 
     * @param wrapper
     * @return result data model representing the state of the wrapper
     */
    public abstract Result lex(DataWrapper wrapper);

    private Result consumeResult(DataWrapper wrapper) {
        // if there is already some partial buffered data, lex it
        try {
            if (bufferDataWrapper == null) {
                Result result = lex(wrapper);

                // Fast path: there is no buffer to clear, and an untouched PASS needs no modified
                // result.
                if (Result.PASS == result && !wrapper.modified) {
                    return result;
                } else {
                    return checkResult(wrapper, result);
                }
            } else {
                // Any Throwable from lexing, including from the buffered path, reaches lexFailed.
                return lexWithBufferedData(wrapper);
            }
        } catch (Throwable t) {
            return lexFailed(wrapper, t);
        }
    }

    /**
     * The self test hears of the failure only when LEXING is enabled; the throwable then leaves
     * this method.
     */
    private Result lexFailed(DataWrapper wrapper, Throwable t) {
        if (BuiltInSelfTest.LEXING.isEnabled()) {
            BuiltInSelfTest.LEXING.fail(t);
        }
        throw UnsafeUtils.throwException(t);
    }

    private Result checkResult(DataWrapper wrapper, Result result) {
        if (Result.INCOMPLETE == result) {
            // With a buffer already present, the wrapper here is the joined one, so this save
            // replaces the old tail rather than adding to it.
            bufferData(wrapper);
            return getCompletedData(wrapper, result);
        } else {
            if (Result.PASS == result && wrapper.modified) {
                // The wrapper is marked modified after joining with buffered data or after a
                // replace, and the caller then needs the rewritten content, not just PASS.
                result = Result.makeModified(wrapper);
            }
            clearBuffer();
            return result;
        }
    }

    /**
     * Returns result containing the completed data.
     */
    private Result getCompletedData(DataWrapper wrapper, Result result) {
        // is there some data to pass?
        if (wrapper.offset - wrapper.start > 0) {
            // copy confirmed data, result is now going to be partial content
            result = Result.getPartialCompleted(wrapper, wrapper.start, wrapper.offset);
        }
        // For example, start 0 and offset 5 return the partial result for 0..5. If offset equals
        // start, nothing is confirmed yet and INCOMPLETE is returned as is.
        return result;
    }

    private Result lexWithBufferedData(DataWrapper wrapper) {
        // The buffered tail must come first so the lexer sees the characters in stream order.
        wrapper = appendToBufferedData(wrapper);
        Result result = lex(wrapper);
        return checkResult(wrapper, result);
    }

    private void bufferData(DataWrapper data) {
        String buf = data.toString(data.offset, data.end);

        // correct taint data
        final TaintData[] taint;
        final TaintData[] dataTd = data.getTaintData();
        if (dataTd != null) {
            // The same offset..end range is used as for buf, so taint[i] still belongs to
            // buf.charAt(i). For example, offset 7 and end 10 copy three entries.
            taint = Arrays.copyOfRange(dataTd, data.offset, data.end);
        } else {
            taint = null;
        }

        DataWrapper leftOver = stringDataWrapperFactory.newStringDataWrapper().wrap(buf, 0, buf.length(), taint);
        bufferDataWrapper = leftOver;
    }

    private DataWrapper appendToBufferedData(DataWrapper wrapper) {
        if (bufferDataWrapper != null) {
            String savedString = bufferDataWrapper.toString(bufferDataWrapper.offset, bufferDataWrapper.end);
            String appendString = wrapper.toString(wrapper.offset, wrapper.end);
            String joinedString = savedString.concat(appendString);

            TaintData[] joinedTaint = null;
            // An array is allocated if either side has taint; positions from a side without taint
            // stay null.
            if (bufferDataWrapper.getTaintData() != null || wrapper.getTaintData() != null) {
                joinedTaint = new TaintData[joinedString.length()];

                TaintData[] savedTaint = bufferDataWrapper.getTaintData();
                if (savedTaint != null) {
                    System.arraycopy(savedTaint, bufferDataWrapper.offset, joinedTaint, 0, bufferDataWrapper.end
                            - bufferDataWrapper.offset);
                }

                TaintData[] appendTaint = wrapper.getTaintData();
                if (appendTaint != null) {
                    // Appended taint starts at savedString.length(), matching where the appended
                    // text starts in joinedString.
                    System.arraycopy(appendTaint, wrapper.offset, joinedTaint, savedString.length(), wrapper.end
                            - wrapper.offset);
                }
            }

            wrapper = stringDataWrapperFactory.newStringDataWrapper().wrap(joinedString, 0, joinedString.length(),
                    joinedTaint);
            // Forces checkResult to turn a PASS into a modified result, because the caller's own
            // data no longer matches what was lexed.
            wrapper.modified = true;
        }
        return wrapper;
    }

    private void clearBuffer() {
        this.bufferDataWrapper = null;
    }

}
