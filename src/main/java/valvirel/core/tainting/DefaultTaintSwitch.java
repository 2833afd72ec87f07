/*
 * Turns tainting on and off by counting enable requests per taint source. Each setTaintingEnabled
 * call adds one to the count of every requested source that is also in the active set. Each
 * setTaintingDisabled call subtracts one and drops the source at zero. After either call, the
 * global flag is set from whether any source is still counted. The flag given to the constructor
 * holds only until the first such call, and only the two mutators are synchronized.
 */
package valvirel.core.tainting;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public final class DefaultTaintSwitch implements TaintSwitch
{
    private boolean isTaintingEnabled;

    private final EnumSet<TaintSource> activeTaintSources;

    /**
     * Holds a count per enabled source. An absent key means zero, and a count is removed rather
     * than stored as zero.
     */
    private final EnumMap<TaintSource, Integer> enabledSources = new EnumMap<TaintSource, Integer>(TaintSource.class);

    public DefaultTaintSwitch(final boolean taintingEnabledByDefault, final EnumSet<TaintSource> taintSources)
    {
        this.isTaintingEnabled = taintingEnabledByDefault;
        // The set is stored as given, and only sources in it are ever counted; requests for other
        // sources are ignored.
        this.activeTaintSources = taintSources;
    }

    @Override
    public synchronized void setTaintingEnabled(final EnumSet<TaintSource> sourcesToSet)
    {
        // Example with active sources {A, B}: enabling {A} twice gives A = 2. Disabling {A} once
        // leaves A = 1, so tainting stays on. A second disable removes A, the map becomes empty
        // and tainting turns off.
        for(final TaintSource source : this.activeTaintSources) {
            if(sourcesToSet.contains(source)) {
                if(this.enabledSources.containsKey(source)) {
                    this.enabledSources.put(source, this.enabledSources.get(source) + 1);
                } else {
                    this.enabledSources.put(source, 1);
                }
            }
        }
        resetTaintMode();
    }

    @Override
    public synchronized void setTaintingDisabled(final EnumSet<TaintSource> sourcesToSet)
    {
        for (final TaintSource source : this.activeTaintSources) {
            if (sourcesToSet.contains(source)) {
                // Disabling a source that has no count is reported and skipped, so a count never
                // goes below zero.
                if (!this.enabledSources.containsKey(source)) {
                    BuiltInSelfTest.TAINTING.failIfEnabled("disabling taint source [" + source + "] without enabling it first");
                    continue;
                }
                this.enabledSources.put(source, this.enabledSources.get(source) - 1);
                if (this.enabledSources.get(source) == 0) {
                    this.enabledSources.remove(source);
                }
            }
        }
        resetTaintMode();
    }

    @Override
    public boolean isTaintSourceEnabled(final TaintSource sourceToCheck)
    {
        return this.enabledSources.containsKey(sourceToCheck);
    }

    @Override
    public boolean isTaintingEnabled()
    {
        return this.isTaintingEnabled;
    }

    /**
     * Enables tainting while at least one taint source is enabled and disables it otherwise.
     */
    private final void resetTaintMode() {
        setTaintingEnabled(!this.enabledSources.isEmpty());
    }

    private final void setTaintingEnabled(final boolean enabled) {
        // Returns early when nothing changes, so the debugger state is reset and the mode change
        // is logged only on a real switch.
        if(this.isTaintingEnabled == enabled) {
            // mode unchanged
            return;
        }
        TaintDebugger.resetState();
        this.isTaintingEnabled = enabled;
        VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + (enabled ? "ENABLED" : "DISABLED"));
    }
}
