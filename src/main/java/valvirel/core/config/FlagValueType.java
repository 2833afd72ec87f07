/*
 * Lists the kinds of value an option can hold, each printed as its lowercase label.
 */
package valvirel.core.config;

public enum FlagValueType
{
    STRING("string"),
    BOOLEAN("boolean"),
    INT("int");

    private final String info;

    FlagValueType(String info)
    {
        this.info = info;
    }

    @Override
    public String toString()
    {
        return info;
    }
}
