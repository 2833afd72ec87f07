/*
 * Lets DTDs and entities report a type label and their source.
 */
package valvirel.core.security.xml;

public interface Externable {

    String getType();

    Source getSource();
}
