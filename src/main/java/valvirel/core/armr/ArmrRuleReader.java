/*
 * Static helpers that read rules and their action settings from the renlera API types and convert
 * its boolean, integer and list wrappers into Java values. Rules are gathered across apps. Actions
 * are classified as allow, detect or protect. List inputs become string arrays or taint source
 * sets, and sizes and integers are compared against one shared zero constant.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.tainting.TaintSource;

import static renlera.api.core.ArmrActionType.ALLOW;
import static renlera.api.core.ArmrActionType.DETECT;
import static renlera.api.core.ArmrActionType.PROTECT;
import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;

public final class ArmrRuleReader {
    /**
     * Matched case-insensitively against the action's stacktrace setting.
     */
    public static final String ACTION_STACKTRACE_FULL = "full";

    private static final ArmrInteger ZERO_ARMR_INTEGER = ArmrPrimitives.newArmrInteger(0);

    /**
     * Concatenates the rules of every app in iteration order. An empty iterable gives an empty
     * list.
     */
    public static List<ArmrRule> readAllRules(final Iterable<ArmrApp> armrApps) {
        final List<ArmrRule> rules = new ArrayList<>();
        for (final ArmrApp app : armrApps) {
            final ArmrRuleIterator iter = app.getRuleIterator();
            // hasNext returns an ArmrBoolean, which is compared by identity with the TRUE
            // constant.
            while (iter.hasNext() == ArmrBoolean.TRUE) {
                rules.add(iter.next());
            }
        }
        return rules;
    }

    public static boolean shouldLog(final ArmrActionableRule rule) {
        return toJavaBoolean(rule.getAction().shouldLog());
    }

    public static boolean isStacktraceFull(final ArmrActionableRule rule) {
        // When no stacktrace is set, the method returns false before getStacktrace is read. A
        // value other than full, in any letter case, also gives false.
        if (!toJavaBoolean(rule.getAction().hasStacktrace()))
            return false;
        return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    public static String[] toStringArray(final ArmrList list) {
        // A null list yields an empty array rather than an exception.
        if (list == null)
            return new String[0];
        final String[] strArray = new String[toJavaInt(list.size())];
        final ArmrObjectIterator it = list.getObjectIterator();
        // Exactly size elements are read, and String.valueOf turns a null element into the text
        // "null".
        for (int i = 0; i < strArray.length; i++) {
            strArray[i] = String.valueOf(it.next());
        }
        return strArray;
    }

    public static ArmrActionType getArmrActionType(ArmrActionableRule rule) {
        return rule.getAction().getActionType(); }

    public static boolean isProtect(ArmrActionableRule rule) {
        return isProtect(rule.getAction().getActionType());
    }

    public static boolean isAllowedOrDetect(ArmrActionableRule rule) {
        return isAllowedOrDetect(getArmrActionType(rule));
    }

    public static boolean isAllowedOrDetect(ArmrActionType armrActionType) {
        return ALLOW.equals(armrActionType) || DETECT.equals(armrActionType);
    }

    public static boolean isAllowed(ArmrActionableRule rule) {
        return isAllowed(getArmrActionType(rule));
    }

    private static boolean isAllowed(ArmrActionType armrActionType) {
        return ALLOW.equals(armrActionType);
    }

    public static boolean isProtect(ArmrActionType armrActionType) {
        return PROTECT.equals(armrActionType);
    }

    /**
     * Maps each input to one or two sources: HTTP adds servlet and cookie, and deserialization
     * adds Java and XML. Inputs are matched by identity with the ArmrInput constants, and repeated
     * inputs add nothing new to the EnumSet.
     */
    private static EnumSet<TaintSource> createTaintSourcesOrEmpty(final ArmrList taintInputs) {
        final EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        for (final ArmrObjectIterator it = taintInputs.getObjectIterator(); toJavaBoolean(it.hasNext());) {
            final ArmrObject taintInput = it.next();
            if (ArmrInput.HTTP == taintInput) {
                sources.add(TaintSource.HTTP_SERVLET);
                sources.add(TaintSource.HTTP_COOKIE);
            }
            else if (ArmrInput.DATABASE == taintInput) {
                sources.add(TaintSource.DATABASE);
            }
            else if (ArmrInput.DESERIALIZATION == taintInput) {
                sources.add(TaintSource.JAVA_DESERIALIZATION);
                sources.add(TaintSource.XML_DESERIALIZATION);
            }
            else {
                // Any other input aborts the whole conversion, so no partial set is returned.
                throw new IllegalArgumentException("unsupported taint source \"" + taintInput + '"');
            }
        }

        return sources;
    }

    public static EnumSet<TaintSource> createTaintSources(final ArmrList taintInputs) {
        final EnumSet<TaintSource> sources = createTaintSourcesOrEmpty(taintInputs);
        // An empty input list arrives here as an empty set, so callers get either at least one
        // source or an exception.
        if (sources.isEmpty()) { throw new IllegalArgumentException("at least one taint source must be specified"); }
        return sources;
    }

    public static boolean armrListSizeGreaterThanOrEqualToZero(ArmrList armrList) {
        // Implements size >= 0 from isGreaterThan and equals on the shared zero. For size 0 the
        // first check fails and the equals check gives true.
        return toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER)) || armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrListSizeGreaterThanZero(ArmrList armrList) {
        return toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER));
    }

    public static boolean armrListSizeIsZero(ArmrList armrList) {
        return armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrIntegerGreaterThanOrEqualToZero(ArmrInteger armrInteger) {
        // Same pattern for a plain integer: -1 fails both checks and gives false, while 0 passes
        // through equals.
        return toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER)) || armrInteger.equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrIntegerGreaterThanZero(ArmrInteger armrInteger) {
        return toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER));
    }
}
