/*
 * Lists the features a flag field can be tagged with through FlagInfo; each constant carries the
 * readable label that toString returns.
 */
package valvirel.core.config;

public enum FlagFeature
{
    AGENT("agent"),
    LAUNCHER("launcher"),
    DEBUG_LOGGING("debug logging"),
    PORTAL("portal"),
    SECURITY("security"),
    SECURITY_EVENTS("security events"),
    PATCH_LOGGING("patch logging"),
    SELF_TEST("self-test"),
    TAINTING("tainting engine");

    private final String info;

    FlagFeature(String info)
    {
        this.info = info;
    }

    @Override
    public String toString()
    {
        return info;
    }
}
