/*
 * Contract for a rule container that accepts rules and reports emptiness.
 */
package valvirel.core.armr;

public interface ArmrStorage<R> {
    boolean addRule(R rule);

    boolean isEmpty();
}
