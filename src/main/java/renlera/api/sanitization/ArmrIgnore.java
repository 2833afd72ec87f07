package renlera.api.sanitization;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * What sanitization leaves alone: attribute names and payloads, both as strings.
 */
public interface ArmrIgnore extends ArmrObject {
    /**
     * Both lists hold strings.
     */
    ArmrList getAttribute();

    ArmrList getPayload();
}
