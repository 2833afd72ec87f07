/*
 * Feeds every character and string to both a Murmur3 hash consumer and a text buffer. The checksum
 * and its readable canonical text therefore come from exactly the same input.
 */
package valvirel.core.patch.cg.checksum;

public final class DualCanonicalTextConsumer implements CanonicalTextConsumer {

	private final Murmur3TextConsumer hashConsumer = new Murmur3TextConsumer();
	private final ToStringCanonicalTextConsumer toStringConsumer = new ToStringCanonicalTextConsumer();


	@Override
	public CanonicalTextConsumer append(char chr) {

		this.hashConsumer.append(chr);
		this.toStringConsumer.append(chr);
		return this;
	}


	@Override
	public CanonicalTextConsumer append(String str) {

		this.hashConsumer.append(str);
		this.toStringConsumer.append(str);
		return this;
	}


	public final String getString() {

		return this.toStringConsumer.getString();
	}


	/**
	 * The hash consumer finishes on a local copy of its running state, so calling this twice
	 * returns the same value.
	 */
	public int finishAndGetHash() {

		return this.hashConsumer.finish();
	}
}
