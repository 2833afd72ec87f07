/*
 * Builds a capabilities object from integer pairs, turning each pair into a version and collecting
 * the versions in a set.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.HashSet;

public final class ArmrCapabilitiesFactory {
    public static ArmrCapabilities from(int[][] numericVersions) {
        HashSet<ArmrVersion> setOfVersions = new HashSet<>();
        for (int[] version : numericVersions) {
            // Only indexes 0 and 1 of each array are read, and repeated pairs collapse into one
            // set entry.
            setOfVersions.add(ArmrPrimitives.newArmrVersion(version[0], version[1]));
        }
        return new ArmrCapabilitiesImpl(setOfVersions);
    }
}
