/*
 * Removes any leading prolog and DOCTYPE declaration from raw XML and keeps the trimmed remainder
 * as the body. create returns the shared EMPTY instance for null input or a blank remainder.
 * Otherwise the constructor stores the text and collects its entity references through
 * XMLComponent.getReferences.
 */
package valvirel.core.security.xml;

import java.util.List;

import valvirel.core.utils.StringUtils;

public final class Body {

    static final Body EMPTY = new Body("");

    private final String bodyString;
    private final List<Reference> references;

    static Body create(final String xml) {
        if (xml == null) {
            return EMPTY;
        }

        final String body = getBody(xml);
        if (StringUtils.isBlank(body)) {
            return EMPTY;
        }

        return new Body(body);
    }

    private Body(final String bodyString) {
        this.bodyString = bodyString;
        references = XMLComponent.getReferences(bodyString);
    }

    public List<Reference> getReferences() {
        return references;
    }

    @Override
    public String toString() {
        return bodyString;
    }

    private static String getBody(final String xml) {
        String bodyStr = removeProlog(xml);

        int start = bodyStr.indexOf(XMLComponent.OPEN_DOCTYPE);
        if (start > -1) {

            // Skips each ELEMENT or ENTITY declaration one close tag at a time until none remain,
            // or one has no close tag, so the next ']' or '>' belongs to the DOCTYPE itself.
            bodyStr = bodyStr.substring(start + XMLComponent.OPEN_DOCTYPE.length()).trim();
            while (XMLComponent.containsElementOrEntity(bodyStr)) {
                start = bodyStr.indexOf(XMLComponent.CLOSE_TAG) + 1;
                // indexOf gave -1, so start is 0: a declaration has no '>', and the loop stops
                // instead of repeating on the same text.
                if (start == 0) {
                    break;
                }
                bodyStr = bodyStr.substring(start).trim();
            }

            // Account for the end of definition tag if it exists.
            if (!bodyStr.isEmpty() && bodyStr.charAt(0) == XMLComponent.CLOSE_DEFINITION.charAt(0)) {
                bodyStr = bodyStr.substring(1).trim();
            }

            // Drops everything through the DOCTYPE's own '>'. If no '>' remains, start is 0 and
            // the whole remainder is kept.
            start = bodyStr.indexOf(XMLComponent.CLOSE_TAG) + 1;
            bodyStr = bodyStr.substring(start).trim();
        }

        return bodyStr.trim();
    }

    private static String removeProlog(final String xml) {
        String body = xml.trim();

        int start = body.indexOf(XMLComponent.OPEN_PROLOG);
        if (start > -1) {
            // Cuts just past the first '>' of the trimmed text, so <?xml version="1.0"?><a/> gives
            // <a/>.
            start = body.indexOf(XMLComponent.CLOSE_TAG) + 1;
            return body.substring(start).trim();
        }

        return body;
    }
}
