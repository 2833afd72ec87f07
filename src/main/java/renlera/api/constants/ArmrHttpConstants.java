/*
 * Holds the keywords used in http rules: the redirect host options, the policy settings and the
 * two CSRF algorithms.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Keywords of http rules.
 */
public final class ArmrHttpConstants {
    public static final ArmrConstant HOSTS_KEY = ArmrPrimitives.newArmrConstant("hosts");
    public static final ArmrConstant EXCLUDE_KEY = ArmrPrimitives.newArmrConstant("exclude");
    public static final ArmrConstant POLICY_KEY = ArmrPrimitives.newArmrConstant("policy");
    public static final ArmrConstant STRICT_KEY = ArmrPrimitives.newArmrConstant("strict");
    public static final ArmrConstant SAME_ORIGIN_KEY = ArmrPrimitives.newArmrConstant("same-origin");
    /**
     * The text is hyphenated as written in rules, not in Java style.
     */
    public static final ArmrConstant SYNCHRONIZED_TOKENS_KEY = ArmrPrimitives.newArmrConstant("synchronized-tokens");

    /**
     * The class holds only constants and is never instantiated.
     */
    private ArmrHttpConstants() {}
}
