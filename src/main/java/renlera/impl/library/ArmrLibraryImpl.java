package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * Native library rule. The rule type is always LIBRARY.
 */
public final class ArmrLibraryImpl extends ArmrActionableRuleImpl implements ArmrLibrary {
    private final ArmrList libraryList;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param libraryList the native library path patterns
     */
    public ArmrLibraryImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action, ArmrList libraryList) {
        // libraryList goes to super after the common rule fields, as this rule's own part.
        super(app, ruleName, ArmrRuleType.LIBRARY, targetOSList, metadata, action, libraryList);
        this.libraryList = libraryList;
    }

    @Override
    public ArmrList getLibraryList() {
        return libraryList;
    }
}
