/*
 * Holds the action and method attributes of one form tag, starting from defaults of an empty
 * action and GET. For each attribute only the first value given is kept, tracked by the private
 * value-found flags. The public found flags are separate and change only through their setters.
 * reset restores both defaults and clears all four flags, ready for the next form tag.
 */
package valvirel.core.lexer.html.model;

public class FormTagAttributeStore {

    /**
     * Created once and changed in place; the getters hand out these same instances, so callers see
     * later value changes and resets.
     */
    private TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
    private TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");

    private boolean actionTagAttributeFound = false;
    private boolean methodTagAttributeFound = false;
    /**
     * Enforce first-write-wins for values; they are separate from the name-found flags above, and
     * only reset clears them.
     */
    private boolean actionTagAttributeValueFound = false;
    private boolean methodTagAttributeValueFound = false;

    public FormTagAttributeStore() {
    }

    public TagAttribute getActionAttribute() {
        return actionTagAttribute;
    }

    public TagAttribute getMethodAttribute() {
        return methodTagAttribute;
    }

    public void setMethodTagAttributeValue(String methodTagAttributeValue) {
        // Example: setting "post" and then "get" leaves "post", because the second call finds the
        // flag already true and ignores its argument.
        if (!methodTagAttributeValueFound) {
            methodTagAttribute.setAttributeValue(methodTagAttributeValue);
            methodTagAttributeValueFound = true;
        }

    }

    public void setActionTagAttributeValue(String actionTagAttributeValue) {
        if (!actionTagAttributeValueFound) {
            actionTagAttribute.setAttributeValue(actionTagAttributeValue);
            actionTagAttributeValueFound = true;
        }
    }

    public boolean isActionTagAttributeFound() {
        return actionTagAttributeFound;
    }

    public void setActionTagAttributeFound(boolean actionTagAttributeFound) {
        this.actionTagAttributeFound = actionTagAttributeFound;
    }

    public boolean isMethodTagAttributeFound() {
        return methodTagAttributeFound;
    }

    public void setMethodTagAttributeFound(boolean methodTagAttributeFound) {
        this.methodTagAttributeFound = methodTagAttributeFound;
    }

    public void reset() {
        // Each TagAttribute goes back to its constructor value, so action becomes empty and method
        // becomes GET again.
        actionTagAttribute.reset();
        methodTagAttribute.reset();
        actionTagAttributeFound = false;
        methodTagAttributeFound = false;
        actionTagAttributeValueFound = false;
        methodTagAttributeValueFound = false;
    }
}
