/*
 * Supplies the node identifier that goes into reported discovery results.
 */
package valvirel.core.apip.integration;

public interface NodeIdProvider {

    String getNodeId();
}
