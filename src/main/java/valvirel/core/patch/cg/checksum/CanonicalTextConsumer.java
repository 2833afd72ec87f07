/*
 * Sink for canonical text built piece by piece; each append returns a consumer so calls chain.
 */
package valvirel.core.patch.cg.checksum;

public interface CanonicalTextConsumer {

	CanonicalTextConsumer append(char value);
	CanonicalTextConsumer append(String value);
}
