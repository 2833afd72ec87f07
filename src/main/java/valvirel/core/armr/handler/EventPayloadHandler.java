package valvirel.core.armr.handler;

import valvirel.core.events.armr.ArmrRuleEvent;

/**
 * Supplies event content from payload information.
 */
public interface EventPayloadHandler<R, P> {

    /**
     * Obtains the message for the event processing.
     *
     * @param rule    that is processed with the event
     * @param payload abstracted payload of operation being protected against
     * @return a string used as the message of the event
     */
    String getDefaultMessage(R rule, P payload);

    /**
     * Adds extensions from the payload to the event being processed.
     *
     * @param event   the event being processed
     * @param payload abstracted payload of operation being protected against
     */
    void addPayloadExtensions(ArmrRuleEvent event, P payload);
}
