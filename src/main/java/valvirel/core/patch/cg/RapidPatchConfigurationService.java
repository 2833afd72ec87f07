/*
 * Receives the patch descriptions that RapidPatchApplicator extracted from rapid patch rules.
 */
package valvirel.core.patch.cg;

import java.util.Collection;

import valvirel.core.patch.cg.patchfile.PatchDescription;

public interface RapidPatchConfigurationService {

    void setNewPatches(Collection<PatchDescription> patches);
}
