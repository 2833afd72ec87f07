/*
 * Holds the 32-bit MurmurHash3 mixing steps for callers that supply their own blocks. mixMiddle
 * folds in each full 4-byte block. mixLast folds in a trailing partial block without the
 * rotate-and-multiply step. finish mixes in the byte length and spreads the bits.
 */
package valvirel.core.patch.cg.checksum;

final class Murmur3 {

	private static final int C1;
	private static final int C2;
	private static final int R1;
	private static final int R2;
	private static final int M;
	private static final int N;

	static final int STRING_SEED;

	static {
		C1 = 0xCC9E2D51;
		C2 = 0x1B873593;
		R1 = 15;
		R2 = 13;
		M = 5;
		N = 0xE6546B64;

		// Default seed used by Murmur3TextConsumer's public constructor.
		STRING_SEED = 0xE058D745;
	}


	private static int scramble(int k) {

		k *= C1;
		k = Integer.rotateLeft(k, R1);
		k *= C2;
		return k;
	}


	static int mixMiddle(int hash, int k) {

		hash ^= scramble(k);
		hash = Integer.rotateLeft(hash, R2);
		hash = hash * M + N;
		return hash;
	}


	static int mixLast(int hash, int k) {

		hash ^= scramble(k);
		return hash;
	}


	static int finish(int hash, int len) {

		hash ^= len;
		hash ^= hash >>> 16;
		hash *= 0x85EBCA6B;
		hash ^= hash >>> 13;
		hash *= 0xC2B2AE35;
		hash ^= hash >>> 16;
		return hash;
	}
}
