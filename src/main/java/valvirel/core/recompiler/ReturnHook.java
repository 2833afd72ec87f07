/*
 * Checks a return hook's descriptor when the hook is built and records whether it overrides the
 * result; construction fails without a tag argument, or when an override targets a static-method
 * hook.
 */
package valvirel.core.recompiler;

class ReturnHook extends Hook {
    private final boolean override;
    ReturnHook(String hookClass, String hookMethod, String hookDescriptor, boolean override) {
        super(hookClass, hookMethod, hookDescriptor);
        if (!hasTagDescriptor(hookClass, hookDescriptor)) {
            throw RecompilerError.unsupportedOperation("Missing tag descriptor in " + hookClass + "." + hookMethod + hookDescriptor);
        }
        if (override) {
            // a Class as second argument marks a hook for a static method
            int secondArg = hookDescriptor.indexOf(';') + 1;
            boolean forStaticMethod = hookDescriptor.regionMatches(secondArg, "Ljava/lang/Class;", 0, "Ljava/lang/Class;".length());
            if (forStaticMethod) {
                throw RecompilerError.invalidState("Cannot apply override for static hook " + hookClass + "." + hookMethod + hookDescriptor);
            }
        }
        this.override = override;
    }
    public boolean isOverride() {
        return override;
    }
}
