package renlera.impl.core;

import org.junit.jupiter.api.Test;
import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.filesystem.ArmrFileSystemImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules read twice from the same policy must be equal, so a reload keeps the storages it already
 * has; apps, versions and actions must order and compare as the backends expect.
 */
class ArmrRuleValueTest {

    private static ArmrString s(String text) {
        return ArmrPrimitives.newArmrString(text);
    }

    private static ArmrAppImpl app(String version) {
        return new ArmrAppImpl(s("Demo shop"), s(version), ArmrPrimitives.newArmrVersion(1, 0));
    }

    private static ArmrFileSystemImpl readRule(ArmrApp app, ArmrActionType type, String severity, String path) {
        return new ArmrFileSystemImpl(app, s("Secrets"), ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY),
                new ArmrMetadataBuilder().createArmrObject(),
                new ArmrActionImpl(type, new ArmrSeverityImpl(severity), ArmrBoolean.TRUE, null, s("")),
                ArmrList.EMPTY, null, ArmrFileSystemOperation.READ, ArmrPrimitives.newArmrList(s(path)),
                ArmrBoolean.FALSE, ArmrBoolean.FALSE);
    }

    @Test
    void ruleReadTwiceIsEqualAndDifferentRulesAreNot() {
        final ArmrRule first = readRule(app("4.2"), ArmrActionType.PROTECT, "High", "/etc/shadow");
        final ArmrRule reloaded = readRule(app("4.2"), ArmrActionType.PROTECT, "High", "/etc/shadow");

        assertEquals(first, reloaded);
        assertEquals(first.hashCode(), reloaded.hashCode());
        assertEquals(1, new HashSet<>(Arrays.asList(first, reloaded)).size());

        assertNotEquals(first, readRule(app("4.2"), ArmrActionType.PROTECT, "High", "/etc/passwd"));
        assertNotEquals(first, readRule(app("4.2"), ArmrActionType.DETECT, "High", "/etc/shadow"));
        assertNotEquals(first, readRule(app("4.2"), ArmrActionType.PROTECT, "Low", "/etc/shadow"));
        assertNotEquals(first, readRule(app("4.3"), ArmrActionType.PROTECT, "High", "/etc/shadow"));
    }

    @Test
    void appKeepsRulesInOrderAndPatchValuesOutsideItsEquality() {
        final ArmrAppImpl app = app("4.2");
        final ArmrRule shadow = readRule(app, ArmrActionType.PROTECT, "High", "/etc/shadow");
        final ArmrRule passwd = readRule(app, ArmrActionType.DETECT, "Low", "/etc/passwd");
        app.addRule(shadow);
        app.addRule(passwd);

        final List<ArmrRule> rules = ArmrRuleReader.readAllRules(Arrays.<ArmrApp>asList(app));
        assertEquals(Arrays.asList(shadow, passwd), rules);

        app.saveValue("count", 3);
        assertEquals(3, app.restoreValue("count"));
        app.saveValue("count", null);
        assertNull(app.restoreValue("count"));
        assertNull(app.restoreValue("never saved"));

        app.saveValue("count", 4);
        assertEquals(app("4.2"), app);
        assertEquals(app("4.2").hashCode(), app.hashCode());
    }

    @Test
    void latestSupportedVersionIsTheHighest() {
        final ArmrCapabilities capabilities = ArmrCapabilitiesFactory.from(new int[][] { { 1, 0 }, { 1, 2 }, { 0, 9 } });

        assertEquals(ArmrPrimitives.newArmrVersion(1, 2), capabilities.getLatestSupportedVersion());
        assertEquals("1.2", capabilities.getLatestSupportedVersion().asConstant().toString());
        assertTrue(capabilities.isSupportedVersion(ArmrPrimitives.newArmrVersion(1, 0)));
        assertFalse(capabilities.isSupportedVersion(ArmrPrimitives.newArmrVersion(2, 0)));
    }

    /**
     * The rule the storages keep for a target: a true priority answer puts the new rule in place.
     */
    private static ArmrActionableRule kept(ArmrRulePriority priority, ArmrActionableRule existing, ArmrActionableRule added) {
        return priority.hasHigerPriority(existing, added) ? added : existing;
    }

    @Test
    void strongerActionThenHigherSeverityWins() {
        final ArmrAppImpl app = app("4.2");
        final ArmrActionableRule protectLow = readRule(app, ArmrActionType.PROTECT, "Low", "/a");
        final ArmrActionableRule detectHigh = readRule(app, ArmrActionType.DETECT, "Very-High", "/a");
        final ArmrActionableRule allowLow = readRule(app, ArmrActionType.ALLOW, "Low", "/a");
        final ArmrActionableRule protectHigh = readRule(app, ArmrActionType.PROTECT, "High", "/a");
        final ArmrActionableRule protectGrade7 = readRule(app, ArmrActionType.PROTECT, "7", "/a");
        final ArmrActionableRule protectUnknown = readRule(app, ArmrActionType.PROTECT, "Unknown", "/a");
        final ArmrRulePriority bySeverity = ArmrRulePriority.ACTION_AND_SEVERITY;
        final ArmrRulePriority allowFirst = ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE;

        assertSame(protectLow, kept(bySeverity, protectLow, detectHigh));
        assertSame(protectLow, kept(bySeverity, detectHigh, protectLow));
        assertSame(detectHigh, kept(bySeverity, allowLow, detectHigh));
        assertSame(protectHigh, kept(bySeverity, protectHigh, protectGrade7));
        assertSame(protectHigh, kept(bySeverity, protectGrade7, protectHigh));
        assertSame(protectGrade7, kept(bySeverity, protectLow, protectGrade7));
        assertSame(protectLow, kept(bySeverity, protectUnknown, protectLow));

        assertSame(allowLow, kept(allowFirst, protectHigh, allowLow));
        assertSame(allowLow, kept(allowFirst, allowLow, protectHigh));
        assertSame(protectLow, kept(allowFirst, detectHigh, protectLow));
        assertSame(protectLow, kept(allowFirst, protectLow, detectHigh));
        assertSame(ArmrActionType.PROTECT, ArmrRuleReader.getArmrActionType(protectLow));
        assertEquals("protect", ArmrActionType.PROTECT.getName().toString());
    }
}
