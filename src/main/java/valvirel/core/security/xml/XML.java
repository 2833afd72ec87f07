/*
 * Entry point that trims XML text and parses it eagerly into a DTD and a body, both built from the
 * same string in the constructor. Blank input gives the shared EMPTY instance.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

public final class XML {

    private static final XML EMPTY = new XML(XMLComponent.EMPTY_STRING);

    private final String xmlString;
    private final DTD dtd;
    private final Body body;

    public static XML create(final String xmlStr) {
        if (StringUtils.isBlank(xmlStr)) {
            return EMPTY;
        }

        return new XML(xmlStr.trim());
    }

    private XML(final String xmlString) {
        this.xmlString = xmlString;
        dtd = DTD.create(xmlString);
        body = Body.create(xmlString);
    }

    /**
     * True when the DTD itself or any declared entity has a SYSTEM or PUBLIC source. It returns at
     * the first one found.
     */
    public boolean isExternal() {
        if (dtd.isExternal()) {
            return true;
        }

        for (final Entity entity : dtd.getEntities()) {
            if (entity.isExternal()) {
                return true;
            }
        }

        return false;
    }

    public DTD getDTD() {
        return dtd;
    }

    public Body getBody() {
        return body;
    }

    @Override
    public String toString() {
        return xmlString;
    }
}
