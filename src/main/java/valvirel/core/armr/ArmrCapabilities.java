/*
 * Describes which rule versions are supported and which one is newest.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

public interface ArmrCapabilities {
    ArmrVersion getLatestSupportedVersion();

    boolean isSupportedVersion(ArmrVersion version);
}
