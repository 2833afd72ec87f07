/*
 * Base class for compiled patch code: CodeBlockTrampoline sets it as the thread's current code
 * while calling the no-op load, patch and unload hooks that subclasses override.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;
import renlera.patch.Frame;

import valvirel.core.events.armr.ArmrRuleEventService;

public abstract class CodeImpl
{
    static final String PATCH_CLASS_NAME_PREFIX = "CodeImpl";

    public static final String PATCH_CLASS_SUPER_NAME_SLASH = "valvirel/core/armr/patch/CodeImpl";


    /**
     * The trampoline reads these to report failures; saveValue and restoreValue need patchRule
     * set, and its app must be an ArmrAppImpl.
     */
    ArmrPatch patchRule;
    ArmrRuleEventService ruleEventService;


    public void load() throws Throwable {}
        

    /**
     * Casts and forwards to patch(Frame), so a subclass that overrides only that overload also
     * handles this entry point.
     */
    public void patch(JavaFrame frame) throws Throwable
    {
        patch((Frame)frame);
    }

    /**
     * The patch body; does nothing by default.
     */
    public void patch(Frame frame) throws Throwable {}

    public void unload() throws Throwable {}


    public void saveValue(String name, Object value)
    {
        ((ArmrAppImpl)patchRule.getApp()).saveValue(name, value);
    }

    public Object restoreValue(String name)
    {
        return ((ArmrAppImpl)patchRule.getApp()).restoreValue(name);
    }

    public ArmrPatch getArmrPatch()
    {
        return patchRule;
    }
}
