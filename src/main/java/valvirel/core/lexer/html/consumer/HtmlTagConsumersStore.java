package valvirel.core.lexer.html.consumer;

import java.util.List;

/**
 * Supplies the consumers that are notified of the parts of HTML tags.
 */
public interface HtmlTagConsumersStore {
    /**
     * The list is walked in order, and the first result other than PASS stops the remaining
     * consumers.
     */
    List<HtmlTagConsumer> getHtmlTagConsumers();
}
