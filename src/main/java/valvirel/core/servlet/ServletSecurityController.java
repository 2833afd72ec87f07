/*
 * Carries out a rule's action on the servlet response of the current event. An attribute action
 * aimed at the HTTP response with NEW_RESPONSE sends an error whose status comes from the action's
 * config map, while any action without an attribute closes the response output. Failures are
 * logged, never thrown to the caller.
 */
package valvirel.core.servlet;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

final class ServletSecurityController {

    private final ServletResponseAccessor servletResponseAccess;

    ServletSecurityController(ServletResponseAccessor servletResponseAccess) {
        this.servletResponseAccess = servletResponseAccess;
    }

    /**
     * Does nothing without a response or a rule; attribute actions with another target or
     * attribute also do nothing.
     */
    void applyAction(ThreadEvent event, ArmrActionableRule rule) {
        final Object response = ServletServiceEvent.getCurrentServletResponse(event);
        if (response == null || rule == null) {
            return;
        }
        try {
            if (rule.getAction() instanceof ArmrActionWithAttribute) {
                ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();

                if (actionWithAttribute.getTarget() == ArmrActionTarget.HTTP_RESPONSE) {
                    if (actionWithAttribute.getAttribute() == ArmrActionAttribute.NEW_RESPONSE) {
                        sendHttpError(response, actionWithAttribute, "Access denied to the resource");
                    }
                }

            } else {
                // disconnect from the client
                disconnect(response);
            }
        } catch (IOException ignore) {
            // Client-side I/O failures are logged at info level, state and other failures at error
            // level.
            VMLog.info(LogCategory.HTTP, ignore);
        } catch (IllegalStateException ise) {
            VMLog.error(LogCategory.HTTP, ise);
        } catch (Throwable t) {
            VMLog.error(LogCategory.HTTP, t);
        }
    }

    /**
     * getOutputStream throws IllegalStateException once getWriter has been used, so the writer is
     * closed instead; IOExceptions from closing the stream are ignored.
     */
    private void disconnect(Object response) throws IOException {
        try {
            OutputStream os = servletResponseAccess.getOutputStream(response);
            os.close();
        } catch (IOException ignore) {
        } catch (IllegalStateException ex) {
            // the writer is already in use, close it instead
            Writer writer = (Writer) servletResponseAccess.getWriter(response);
            writer.close();
        }
    }

    /**
     * Sends at most one error: the first config entry named CODE_KEY supplies the status, e.g.
     * "403" gives sendError(response, 403, message). With no such entry nothing is sent; a
     * non-numeric value throws and is logged by applyAction.
     */
    private void sendHttpError(Object response, ArmrActionWithAttribute action, String message) throws IOException {
        ArmrObjectIterator it = action.getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            ArmrNamedValue nameValue = (ArmrNamedValue) it.next();
            if (ArmrGeneralConstants.CODE_KEY.toString().equals(nameValue.getName().toString())) {
                servletResponseAccess.sendError(
                        response,
                        Integer.parseInt(nameValue.getArmrObject().toString()),
                        message);
                return;
            }
        }
    }

}
