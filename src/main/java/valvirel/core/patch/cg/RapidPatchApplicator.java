/*
 * Accepts a list of rapid patch rules, decodes each rule's class payloads into ClassPatch objects,
 * hands them to the RapidPatchConfigurationService and reports each outcome to
 * ArmrRuleEventService. Only the first non-empty list takes effect. It is remembered in
 * appliedRapidPatches, a later equal list is reported as skipped, and a different one is reported
 * as an error for each rule in it. Each payload is Base64 text of gzip-compressed patch bytes,
 * which is decoded, checked for gzip form, decompressed and parsed.
 */
package valvirel.core.patch.cg;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.PatchDescription;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.utils.Base64Helper;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;

public class RapidPatchApplicator implements ArmrRulesBackend<RapidPatch>{

    private final ArmrRuleEventService armrRuleEventService;
    private final RapidPatchConfigurationService rapidPatchConfigurationService;
    /**
     * Starts empty. An empty first call therefore equals it and goes to attemptToReApplyTheSame,
     * which returns false and sends no events.
     */
    private Collection<RapidPatch> appliedRapidPatches = Collections.emptyList();

    public RapidPatchApplicator(ArmrRuleEventService armrRuleEventService, RapidPatchConfigurationService rapidPatchConfigurationService) {
        this.armrRuleEventService = armrRuleEventService;
        this.rapidPatchConfigurationService = rapidPatchConfigurationService;
    }

    @Override public boolean applyRules(List<RapidPatch> rapidPatches) {

        // List equality compares elements in order, so the same rules in a different order count
        // as a different list and are rejected.
        if (appliedRapidPatches.equals(rapidPatches)) {
            return attemptToReApplyTheSame();
        }

        if (!appliedRapidPatches.isEmpty()) {
            return attemptToReApplyDifferent(rapidPatches);
        }

        return apply(rapidPatches);
    }

    private boolean attemptToReApplyTheSame() {
        for (RapidPatch rapidPatch : appliedRapidPatches) {
            armrRuleEventService.processRuleLinkSkipped(rapidPatch, "Rapid Patches can not be re-applied.");
        }

        // True only when a non-empty list was applied before; repeating it reports a skip for each
        // rule but still counts as success.
        return !appliedRapidPatches.isEmpty();
    }

    private boolean attemptToReApplyDifferent(List<RapidPatch> rapidPatches) {
        for (RapidPatch rapidPatch : rapidPatches) {
            armrRuleEventService.processRuleLinkError(rapidPatch, "Rapid Patches can not be re-applied.");
        }

        return false;
    }

    private boolean apply(List<RapidPatch> rapidPatches) {
        if(rapidPatches.isEmpty()){
            return false;
        }

        final List<PatchDescription> patches = extractPatches(armrRuleEventService, rapidPatches);
        // Patches whose payload failed to decode are simply missing from this list; the remaining
        // ones are still installed.
        rapidPatchConfigurationService.setNewPatches(patches);

        // Recorded only after setNewPatches returns, so an exception there leaves the applicator
        // able to accept a list again.
        appliedRapidPatches = rapidPatches;

        for (RapidPatch rapidPatch : appliedRapidPatches) {
            armrRuleEventService.processRuleLink(rapidPatch);
        }

        return true;
    }

    static List<PatchDescription> extractPatches(ArmrRuleEventService armrRuleEventService, Collection<RapidPatch> rapidPatches) {
        List<PatchDescription> result = new ArrayList<>();

        for (RapidPatch rapidPatch : rapidPatches) {
            String patchName = rapidPatch.getName().toString();
            ArmrObjectIterator classIterator = rapidPatch.getClasses().getObjectIterator();
            // The iterator answers with ArmrBoolean rather than a Java boolean, so the loop
            // compares against ArmrBoolean.TRUE.
            while (classIterator.hasNext() == ArmrBoolean.TRUE) {
                RapidPatchClass rapidPatchClass = (RapidPatchClass) classIterator.next();
                String rapidPatchClassName = rapidPatchClass.getName().toString();
                try {
                    String bodyBase64 = StringUtils.trimEverythingExceptBase64encoding(rapidPatchClass.getBodyBase64().toString());
                    byte[] patchBytesGzipped = Base64Helper.decode(bodyBase64);

                    // A payload not in gzip form is reported and skipped; continue also bypasses
                    // processRuleLoad for that class.
                    if(!StreamUtils.isGZIPCompressed(patchBytesGzipped)){
                        armrRuleEventService.processRuleLinkError(rapidPatch, Messages.rapidPatchCompressionError(rapidPatchClassName));
                        continue;
                    }

                    byte[] patchBytes = ungzip(patchBytesGzipped);

                    ClassPatch patch = ClassPatch.parse(new ByteSequence(patchBytes));
                    result.add(new PatchDescription(patchName, patch));
                } catch (IOException e) {
                    // Unlike a gzip-format failure, an IOException from the steps above still
                    // falls through to processRuleLoad below.
                    armrRuleEventService.processRuleLinkError(rapidPatch, Messages.rapidPatchExtractionFailure(rapidPatchClassName));
                }
                // Runs once per class entry, so a rule with three classes produces three load
                // events.
                armrRuleEventService.processRuleLoad(rapidPatch);
            }
        }

        return result;
    }

    static byte[] ungzip(byte[] gzip) throws IOException {
        ByteArrayInputStream bytein = new ByteArrayInputStream(gzip);
        GZIPInputStream gzin = new GZIPInputStream(bytein);
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();

        int res = 0;
        byte buf[] = new byte[1024];
        // Reads 1024-byte chunks until read returns -1 at the end of the stream; a read of 0 bytes
        // only loops again.
        while (res >= 0) {
            res = gzin.read(buf, 0, buf.length);
            if(res>0) {
                byteout.write(buf, 0, res);
            }
        }

        return byteout.toByteArray();
    }
}
