/*
 * Records a hook method whose descriptor takes an Object, then another reference type, and returns
 * Object, rejecting any other shape at construction. An override flag is also kept, but
 * construction refuses it for hooks whose second parameter is java/lang/Class, which the error
 * message treats as a hook for a static method.
 */
package valvirel.core.recompiler;

class ActionHook
extends Hook
{
    private static final String ACTION_RETURN_TYPE = ")Ljava/lang/Object;";
    private static final String REQUIRED_DESCRIPTOR_PREFIX = "(Ljava/lang/Object;L";
    private static final String CLASS_TYPE = "java/lang/Class";
    private final boolean override;

    ActionHook(String hookClass, String hookMethod, String hookDescriptor, boolean overrideMethod)
    {
        super(hookClass, hookMethod, hookDescriptor);
        // A valid descriptor looks like "(Ljava/lang/Object;Lpkg/Target;)Ljava/lang/Object;".
        if (!hookDescriptor.endsWith(ActionHook.ACTION_RETURN_TYPE))
        {
            throw RecompilerError.unsupportedOperation("Invalid return type '" + hookDescriptor + "' in method '" + hookMethod + "'");
        }
        if (!hookDescriptor.startsWith(ActionHook.REQUIRED_DESCRIPTOR_PREFIX))
        {
            throw RecompilerError.unsupportedOperation();
        }
        if (overrideMethod)
        {
            // Compares the text right after the prefix with "java/lang/Class", so
            // "(Ljava/lang/Object;Ljava/lang/Class;...)" counts as a static hook.
            boolean forStaticMethod = hookDescriptor.regionMatches(ActionHook.REQUIRED_DESCRIPTOR_PREFIX.length(), ActionHook.CLASS_TYPE, 0, ActionHook.CLASS_TYPE.length());
            if (forStaticMethod)
            {
                throw RecompilerError.invalidState("Cannot apply override for static hook " + hookClass + "." + hookMethod + hookDescriptor);
            }
        }
        override = overrideMethod;
    }

    boolean isOverride()
    {
        return override;
    }
}
