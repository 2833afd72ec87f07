package valvirel.core.events.cef;

import java.util.Iterator;
import java.util.Map;

/**
 * A decorator class that wraps a CEF event service and carries out redactions on CEF extensions. Currently supported redactions
 * include simply removing certain extensions from CEF log and redacting PII ("personal identification information") from the CEF
 * extension values.
 *
 */
public class ExtensionsRedactionCefEventService implements CefEventService {

    /**
     * The wrapped service receives the same event object after its extensions have been changed in
     * place.
     */
    private final CefEventService peer;
    private final CefRedaction cefRedaction;
    private final CefRedactionPii cefRedactionPii;

    public ExtensionsRedactionCefEventService(CefEventService peer,
                                              CefRedaction cefRedaction,
                                              CefRedactionPii cefRedactionPii) {
        this.peer = peer;
        this.cefRedaction = cefRedaction;
        this.cefRedactionPii = cefRedactionPii;
    }

    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency) {

        // If the extension is denied in the CEF redaction object, we remove it

        Iterator<Map.Entry<String, String>> keyValuePairsEntries = event.getExtensions().entrySet().iterator();
        // The iterator's remove is used so that entries can be dropped during iteration without a
        // ConcurrentModificationException.
        while (keyValuePairsEntries.hasNext()) {

            Map.Entry<String, String> keyValuePair = keyValuePairsEntries.next();

            String extension = keyValuePair.getKey();

            // Denied keys are removed before PII masking, so masking is never done for keys that
            // will be dropped.
            if (cefRedaction.isAllowed(extension) == false) {
                // If not allowed, then skip
                keyValuePairsEntries.remove();
            } else {
                // If allowed, then we remove PII from its value
                keyValuePair.setValue(cefRedactionPii.valueWithoutPii(extension, keyValuePair.getValue()));
            }
        }

        // The rt timestamp is not in the map, so this pass cannot remove it. The peer decides that
        // with its own redaction.
        peer.processEvent(event, isHighFrequency);
    }

}
