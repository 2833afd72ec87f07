package renlera.api.core;

import renlera.api.ArmrString;

/**
 * A named group of rules with the rule language version it requires.
 */
public interface ArmrApp {
    /**
     * The rules of the app need this version or a later one.
     */
    ArmrVersion getRequiredVersion();

    ArmrString getAppName();

    ArmrString getAppVersion();

    /**
     * Iterates over the rules of the app in the order they were written.
     */
    ArmrRuleIterator getRuleIterator();
}
