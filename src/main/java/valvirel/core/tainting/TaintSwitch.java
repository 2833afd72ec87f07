package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * Instances of this class allow control of taint tracing and taint clearing.
 */
public interface TaintSwitch {

    /**
     * @see #setTaintingDisabled(EnumSet)
     */
    public void setTaintingEnabled(EnumSet<TaintSource> sources);

    /**
     * Sources named in the set are turned off; sources not in it keep their current state.
     */
    public void setTaintingDisabled(EnumSet<TaintSource> sources);

    public boolean isTaintSourceEnabled(TaintSource sourceToCheck);


    public boolean isTaintingEnabled();

}
