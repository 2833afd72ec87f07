/*
 * Conversion helpers for the renlera object model: one shared empty metadata instance and a
 * converter from Java string lists to ArmrList.
 */
package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;

import java.util.List;

public final class ArmrSupport {
    public static final ArmrMetadata EMPTY_METADATA = new ArmrMetadataBuilder().createArmrObject();

    private ArmrSupport() {}

    public static ArmrList listOfStringsToArmrListOfArmrStrings(List<String> inputs) {
        // Null and empty inputs both return the shared ArmrList.EMPTY instead of a new list.
        if (inputs == null || inputs.size() == 0) {
            return ArmrList.EMPTY;
        }
        ArmrObject[] result = new ArmrObject[inputs.size()];
        // Order is kept, so ["a", "b"] becomes a two-element ArmrList holding the ArmrStrings for
        // a, then b.
        for (int i = 0; i < inputs.size(); i++) {
            result[i] = ArmrPrimitives.newArmrString(inputs.get(i));
        }
        return ArmrPrimitives.newArmrList(result);
    }
}
