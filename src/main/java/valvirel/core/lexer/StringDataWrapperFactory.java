package valvirel.core.lexer;

/**
 * Creates {@link StringDataWrapper} instances.
 */
public abstract class StringDataWrapperFactory {

    /**
     * Static method that returns a {@link StringDataWrapperFactory} according to the value of the useFastStringLexing
     * parameter.
     * 
     * @param useFastStringLexing
     *            If true, the {@link FastStringDataWrapper} will be used to wrap input.
     * @return a {@link StringDataWrapperFactory}
     */
    public static StringDataWrapperFactory makeFactory(boolean useFastStringLexing) {
        // Both variants produce a StringDataWrapper, so callers stay unaware of which one is used.
        return useFastStringLexing ? new StringDataWrapperFactory() {
            @Override
            public StringDataWrapper newStringDataWrapper() {
                return new FastStringDataWrapper();
            }
        } : new StringDataWrapperFactory() {
            @Override
            public StringDataWrapper newStringDataWrapper() {
                return new StringDataWrapper();
            }
        };
    }

    /**
     * Each call must return a new instance, because the lexers keep buffered wrappers separate
     * from the shared one.
     */
    public abstract StringDataWrapper newStringDataWrapper();

}
