package valvirel.core.events.armr;

/**
 * Adds implementation-specific extensions to a rule event.
 */
public interface ArmrRuleEventExtensionContainer {
    /**
     * Implementation that adds no extensions.
     */
    ArmrRuleEventExtensionContainer EMPTY = new ArmrRuleEventExtensionContainer() {
        @Override public void addExtensions(ArmrRuleEvent event) { }
    };

    void addExtensions(final ArmrRuleEvent event);
}
