package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A rule of an app. Rules are values: two rules of the same kind with the same app and the same
 * parameters are equal.
 */
public interface ArmrRule {
    /**
     * The app is part of a rule's equality, so the same parameters in two apps give different
     * rules.
     */
    ArmrApp getApp();

    ArmrString getRuleName();

    ArmrRuleType getRuleType();

    /**
     * The operating systems the rule is meant for; {@code [any]} when it applies everywhere.
     */
    ArmrList getTargetOSList();

    ArmrMetadata getMetadata();
}
