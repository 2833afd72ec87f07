/*
 * Collects the canonical text in a StringBuilder so it can be read back as one string.
 */
package valvirel.core.patch.cg.checksum;

public class ToStringCanonicalTextConsumer implements CanonicalTextConsumer {

	private final StringBuilder builder = new StringBuilder();


	@Override
	public CanonicalTextConsumer append(char chr) {

		this.builder.append(chr);
		return this;
	}


	@Override
	public CanonicalTextConsumer append(String str) {

		this.builder.append(str);
		return this;
	}


	/**
	 * The buffer is never cleared, so appends made after this call extend the same text.
	 */
	public final String getString() {

		return this.builder.toString();
	}
}
