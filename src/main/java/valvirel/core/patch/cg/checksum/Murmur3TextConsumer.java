/*
 * Hashes UTF-16 text incrementally, packing each pair of consecutive chars into one 32-bit Murmur3
 * block. The result depends only on the chars fed, not on how calls split them: "ab" then "c"
 * hashes like "abc".
 */
package valvirel.core.patch.cg.checksum;

public final class Murmur3TextConsumer implements CanonicalTextConsumer {

	private int hash;
	private int length;

	/**
	 * Valid only while length is odd, so a stale value left after pairing is ignored.
	 */
	private char unpairedChar;


	Murmur3TextConsumer(int seed) {

		this.hash = seed;
	}


	public Murmur3TextConsumer() {

		this(Murmur3.STRING_SEED);
	}


	public int finish() {

		int hash = this.hash;

		if(hasUnpairedChar())
			hash = Murmur3.mixLast(hash, this.unpairedChar);

		// Doubled because Murmur3 finishes with a byte count, and each char is two bytes.
		return Murmur3.finish(hash, this.length * 2);
	}


	@Override
	public CanonicalTextConsumer append(char chr) {

		if(hasUnpairedChar())
			this.hash = mixHash(this.hash, this.unpairedChar, chr);
		else
			this.unpairedChar = chr;

		++this.length;
		return this;
	}


	@Override
	public CanonicalTextConsumer append(String str) {

		int hash = this.hash;
		int ptr = 0;
		int limit = str.length() - 1;

		// Completes a pair left open by earlier calls; an empty string leaves all state unchanged.
		if(hasUnpairedChar() && limit >= 0) {
			hash = mixHash(hash, this.unpairedChar, str.charAt(0));
			++ptr;
		}

		for(; ptr < limit; ptr += 2)
			hash = mixHash(hash, str.charAt(ptr), str.charAt(ptr + 1));

		// An odd leftover, such as the c of "abc", waits here for the next call or for finish.
		if(ptr == limit)
			this.unpairedChar = str.charAt(ptr);

		this.length += str.length();
		this.hash = hash;
		return this;
	}


	private boolean hasUnpairedChar() {

		return (this.length & 1) != 0;
	}


	private int mixHash(int hash, char c1, char c2) {

		// Chars widen without sign extension, so 'a' and 'b' pack to 0x00610062.
		return Murmur3.mixMiddle(hash, c1 << 16 | c2);
	}
}
