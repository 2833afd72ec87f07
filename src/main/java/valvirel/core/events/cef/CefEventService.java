/*
 * Takes a CEF event for output; isHighFrequency lets an implementation skip remote delivery.
 */
package valvirel.core.events.cef;

public interface CefEventService {

    void processEvent(CefEvent event, boolean isHighFrequency);
}
