/*
 * Describes the outcome of a lexer pass: either one of two shared constants, or an instance
 * carrying a DataWrapper whose bounds mark the affected text. syntaxMutation and
 * getPartialCompleted work on clones, while makeModified reshapes the caller's wrapper in place.
 * Results with no wrapper return null from the data accessors.
 */
package valvirel.core.lexer;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintData;

public class Result {
    private enum ResultType {
        PASS,
        INCOMPLETE,
        MODIFIED,
        SYNTAX_MUTATION,
        PARCIALLY_COMPLETED,
        NO_LONGER_MUTATION
    }

    public static final Result PASS = new Result(ResultType.PASS) {
        @Override
        public String toString() {
            return "PASS";
        }
    };

    public static final Result INCOMPLETE = new Result(ResultType.INCOMPLETE) {
        @Override
        public String toString() {
            return "INCOMPLETE";
        }
    };


    private final ResultType resultType;
    private final boolean syntaxMutation;
    private final DataWrapper data;

    /**
     * Allows exactly two calls during class initialisation: while PASS is built both constants are
     * null, and while INCOMPLETE is built it still is; any later call throws.
     */
    private Result(ResultType resultType) {
        // only the PASS and INCOMPLETE constants may be created through this constructor
        if (PASS != null && INCOMPLETE != null) {
            throw new IllegalStateException("Already initialized!");
        }

        this.resultType = resultType;
        this.syntaxMutation = false;
        this.data = null;
    }

    private Result(ResultType resultType, boolean syntaxMutation, DataWrapper data) {
        this.resultType = resultType;
        this.syntaxMutation = syntaxMutation;
        this.data = data;
    }

    public final boolean isSyntaxMutation() {
        return this.syntaxMutation;
    }

    /**
     * True for any result holding a wrapper except a syntax mutation, so partial, modified and
     * no-longer-mutation results all count.
     */
    public final boolean isModified() {
        return this.data != null && !this.syntaxMutation;
    }

    public String getLexedData() {
        if (this.data != null) {
            return this.data.getLexedData();
        }

        return null;
    }

    public TaintData[] getTaintData() {
        if (this.data == null) {
            return null;
        }

        return this.data.getTaintData();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder()
                .append(this.resultType)
                .append('[')
                    .append(this.data == null ? "null" : this.data.toString(this.data.offset, this.data.end))
                .append(']');

        if (this.data != null) {
            result.append(' ').append(this.data.debugString());
        }

        return result.toString();
    }

    /**
     * Works on a clone so the caller's wrapper keeps its bounds; the clone's offset marks where
     * the mutation was found.
     */
    public static Result syntaxMutation(final DataWrapper data, int offset) {
        DataWrapper cloned = data.clone();
        cloned.offset = offset;
        VMLog.debug(LogCategory.XSS, "Syntax mutation found");
        VMLog.debugWithTrace(LogCategory.XSS, new Throwable(data.debugString()));
        return new Result(ResultType.SYNTAX_MUTATION, true, cloned);
    }

    static Result getPartialCompleted(final DataWrapper data, int start, int end) {
        DataWrapper cloned = data.clone();
        cloned.setBounds(start, end, start);
        return new Result(ResultType.PARCIALLY_COMPLETED, false, cloned);
    }

    /**
     * The old offset becomes the end and offset returns to start, e.g. start 2, offset 9, end 20
     * gives bounds 2 to 9 with offset 2.
     */
    static Result makeModified(final DataWrapper data) {
        data.setBounds(data.start, data.offset, data.start);
        return new Result(ResultType.MODIFIED, false, data);
    }

    /**
     * Shares the wrapper object of the given result and clears the mutation flag, so isModified is
     * true when a wrapper is present.
     */
    public static Result makeNotMutationWithClonedData(final Result result) {
        return new Result(ResultType.NO_LONGER_MUTATION, false, result.data);
    }
}
