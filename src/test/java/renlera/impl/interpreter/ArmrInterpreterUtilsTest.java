package renlera.impl.interpreter;

import org.junit.jupiter.api.Test;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;
import renlera.impl.values.ArmrNamedValueImpl;
import renlera.java.ArmrPrimitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The lookups CSRF hosts and patch targets are read with.
 */
class ArmrInterpreterUtilsTest {

    @Test
    void namedValueIsFoundByName() {
        final ArmrList hosts = ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrString("shop.example.com"));
        final ArmrList options = ArmrPrimitives.newArmrList(
                new ArmrNamedValueImpl(ArmrHttpConstants.EXCLUDE_KEY, ArmrList.EMPTY),
                new ArmrNamedValueImpl(ArmrPrimitives.newArmrConstant("hosts"), hosts));

        assertEquals(hosts, ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, options));
        assertNull(ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.POLICY_KEY, options));
    }

    @Test
    void firstStringOrIntegerIsFoundDepthFirst() {
        final ArmrList target = ArmrPrimitives.newArmrList(
                ArmrPrimitives.newArmrInteger(120),
                new ArmrNamedValueImpl(ArmrPrimitives.newArmrConstant("call"),
                        ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrString("A.run()V"))),
                ArmrPrimitives.newArmrString("B.run()V"));

        assertEquals("A.run()V", ArmrInterpreterUtils.findFirstArmrString(target).toString());
        assertEquals(120, ArmrPrimitives.toJavaInt(ArmrInterpreterUtils.findFirstArmrInteger(target)));
        assertNull(ArmrInterpreterUtils.findFirstArmrString(ArmrPrimitives.newArmrInteger(1)));
        assertNull(ArmrInterpreterUtils.findFirstArmrInteger(null));
    }
}
