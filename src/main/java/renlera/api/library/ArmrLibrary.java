package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * The patterns of native libraries that the action governs.
 */
public interface ArmrLibrary extends ArmrActionableRule {
    /**
     * The native library path patterns.
     */
    ArmrList getLibraryList();
}
