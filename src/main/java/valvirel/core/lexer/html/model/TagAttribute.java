/*
 * Pairs an attribute kind with a changeable value and remembers the constructor value so that
 * reset can restore it.
 */
package valvirel.core.lexer.html.model;

public class TagAttribute {

    private final HtmlAttributeToken htmlAttributeToken;

    /**
     * Fixed at construction; reset copies it back into attributeValue, and toString reports it as
     * the default.
     */
    private final String attributeOriginalValue;
    private String attributeValue;

    /**
     * Package-private, so instances can only be created within this package, for example by the
     * form attribute store for its defaults.
     */
    TagAttribute(HtmlAttributeToken attribute, String defaultAttrNameValue) {
        this.htmlAttributeToken = attribute;
        this.attributeValue = defaultAttrNameValue;
        this.attributeOriginalValue = defaultAttrNameValue;
    }

    public HtmlAttributeToken getHtmlAttributeToken() {
        return htmlAttributeToken;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * Package-private. Example: a method attribute built with "GET" and then set to "post" reads
     * "GET" again after reset.
     */
    void reset() {
        this.attributeValue = attributeOriginalValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TagAttribute").append(" ").append("[")
                .append("htmlAttributeToken=").append(htmlAttributeToken).append(",")
                .append("attributeValue=").append(attributeValue).append(",")
                .append("attributeDefaultValue=").append(attributeOriginalValue)
                .append("]");

        return sb.toString();
    }
}
