package renlera.java;

import org.junit.jupiter.api.Test;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrInput;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.tainting.TaintSource;

import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lists, strings, constants and integers as the backends read them.
 */
class ArmrPrimitivesTest {

    @Test
    void listsCompareAndSearchByValue() {
        final ArmrList anyOs = ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("any"));
        assertEquals(ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY), anyOs);
        assertNotEquals(ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY, ArmrPrimitives.newArmrConstant("linux")), anyOs);

        final ArmrList osList = ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("linux"), ArmrPrimitives.newArmrConstant("aix"));
        assertTrue(ArmrPrimitives.toJavaBoolean(osList.contains(ArmrPrimitives.newArmrConstant("aix"))));
        assertFalse(ArmrPrimitives.toJavaBoolean(osList.contains(ArmrPrimitives.newArmrConstant("windows"))));
        // a string is not the keyword of the same text
        assertFalse(ArmrPrimitives.toJavaBoolean(osList.contains(ArmrPrimitives.newArmrString("linux"))));

        final ArmrList payloads = ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrString("<b>"));
        assertTrue(ArmrPrimitives.toJavaBoolean(payloads.contains(ArmrPrimitives.newArmrString("<b>"))));
        assertTrue(ArmrPrimitives.toJavaBoolean(ArmrList.EMPTY.isEmpty()));
    }

    @Test
    void stringsAndIntegersReadBackAsJavaValues() {
        final ArmrList uris = ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrString("/shop/*"), ArmrPrimitives.newArmrString("\"quoted\""));
        assertArrayEquals(new String[] { "/shop/*", "\"quoted\"" }, ArmrRuleReader.toStringArray(uris));
        assertEquals(0, ArmrRuleReader.toStringArray(null).length);

        assertTrue(ArmrRuleReader.armrListSizeGreaterThanZero(uris));
        assertTrue(ArmrRuleReader.armrListSizeIsZero(ArmrList.EMPTY));
        assertTrue(ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(ArmrPrimitives.newArmrInteger(0)));
        assertFalse(ArmrRuleReader.armrIntegerGreaterThanZero(ArmrPrimitives.newArmrInteger(-3)));
        assertEquals(-3, ArmrPrimitives.toJavaInt(ArmrPrimitives.newArmrInteger(-3)));
        assertEquals("-3", ArmrPrimitives.newArmrInteger(-3).toString());
    }

    @Test
    void inputsMapToTaintSourcesAndOtherValuesAreRefused() {
        assertEquals(EnumSet.of(TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE, TaintSource.DATABASE),
                ArmrRuleReader.createTaintSources(ArmrPrimitives.newArmrList(ArmrInput.HTTP, ArmrInput.DATABASE)));
        assertThrows(IllegalArgumentException.class,
                () -> ArmrRuleReader.createTaintSources(ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("http"))));
        assertThrows(IllegalArgumentException.class, () -> ArmrRuleReader.createTaintSources(ArmrList.EMPTY));
    }
}
