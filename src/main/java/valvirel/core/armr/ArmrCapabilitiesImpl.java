/*
 * Keeps the supported versions as a set for membership checks and works out the highest one once,
 * using ArmrVersionComparator, when the object is built.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.Collections;
import java.util.Set;

final class ArmrCapabilitiesImpl implements ArmrCapabilities {
    private final ArmrVersion latestSupportedVersion;
    private final Set<ArmrVersion> supportedVersions;

    ArmrCapabilitiesImpl(Set<ArmrVersion> supportedVersions) {
        this.supportedVersions = supportedVersions;
        // An empty set makes Collections.max throw NoSuchElementException, so at least one version
        // must be supplied.
        this.latestSupportedVersion = Collections.max(supportedVersions, new ArmrVersionComparator());
    }

    @Override
    public ArmrVersion getLatestSupportedVersion() {
        return latestSupportedVersion;
    }

    @Override
    public boolean isSupportedVersion(ArmrVersion version) {
        return supportedVersions.contains(version);
    }
}
