/*
 * Answers membership by hash code alone. Hashes are preloaded, then optimise sorts them into
 * sorted buckets split by hash range, and the cache becomes read-only. contains maps a hash to its
 * bucket by its position between the lowest and highest hash, then binary-searches that bucket.
 * Call optimise before contains once anything is preloaded.
 */
package valvirel.core.cache.deprecated;

import java.util.Arrays;

final class HashcodeCache {

	private static final boolean LOG = Boolean.getBoolean("valvirel.core.cache.HashcodeCache.log");
	
	private static final int TARGET_HASH_CACHE_BUCKET_SIZE = 32;

	private static int positiveHash(final Object o) {
		final int h = o.hashCode();
		// The xor clears the sign bit and max lifts 0 to 1, so every result is at least 1: 6 gives
		// 6^3=5, and -1 gives 0 and then 1.
		return Math.max(h ^ h >> 1, 1);
	}
	
	private int[][] buckets;
	private int lowestHash = Integer.MAX_VALUE;
	private double lowHighSpread;
	private int highestHash;
	private int preloadedCount = 0;
	private int[] preloadedHashes = new int[TARGET_HASH_CACHE_BUCKET_SIZE];
	
	private int toIndex(final int hash) {
		// With lowest 10, highest 110 and four buckets, hash 60 gives 50/100*3 = 1.5, which
		// truncates to 1. If the spread is 0, 0/0 is NaN and the cast gives 0.
		double zeroBased = hash - this.lowestHash;
		// bucket index is normalized to a [0-1d] range //
		return (int) ((zeroBased / this.lowHighSpread) * (this.buckets.length - 1d));
	}
	
	public boolean contains(final Object o) {
		final int hash = positiveHash(o);
		// hashes outside the preloaded range, or in an empty bucket, are not cached //
		if (hash < this.lowestHash || hash > this.highestHash)
			return false;
		final int[] bucket = this.buckets[this.toIndex(hash)];
		return bucket != null && Arrays.binarySearch(bucket, hash) >= 0;
	}
	
	public void preload(final Object o) {
		if (this.preloadedHashes == null)
			throw new IllegalStateException("Cache is read-only");
		final int hash = positiveHash(o);
		if (hash < this.lowestHash) { this.lowestHash = hash; }
		if (hash > this.highestHash) { this.highestHash = hash; }
		if (this.preloadedCount >= this.preloadedHashes.length) {
			this.preloadedHashes = Arrays.copyOf(this.preloadedHashes, this.preloadedCount * 2);
		}
		this.preloadedHashes[this.preloadedCount++] = hash;
	}
	
	public void optimise() {
		if (this.preloadedHashes == null)
			return;
		this.lowHighSpread = this.highestHash - this.lowestHash;
		// One bucket per 32 hashes and at least one, so 100 hashes give 3 buckets.
		this.buckets = new int[Math.max(this.preloadedCount / TARGET_HASH_CACHE_BUCKET_SIZE, 1)][];
		Arrays.sort(this.preloadedHashes, 0, this.preloadedCount);
		// toIndex never decreases as the hash grows, so after sorting, each bucket's hashes form
		// one contiguous sorted run.
		for (int i = 0; i < this.preloadedCount;) {
			final int index = this.toIndex(this.preloadedHashes[i]);
			int hashesForIndex = this.countHashesForIndex(i, index);
			this.buckets[index] = Arrays.copyOfRange(this.preloadedHashes, i, i + hashesForIndex);
			i += hashesForIndex;
		}
		// With the buffer set to null, preload throws and a repeat optimise returns at once.
		this.preloadedHashes = null;
		if (LOG) {
			this.logSummary();
		}
	}

	private int countHashesForIndex(int i, final int index) {
		int hashesForIndex = 0;
		for (; i < this.preloadedCount && index == this.toIndex(this.preloadedHashes[i]); ++i) {
			++hashesForIndex;
		}
		return hashesForIndex;
	}
	
	private void logSummary() {
		System.out.println("Optimising hashcode cache...");
		System.out.println("  lowest hash=" + this.lowestHash);
		System.out.println("  highest hash=" + this.highestHash);
		System.out.println("  lowHighSpread=" + (int) this.lowHighSpread);
		System.out.println("  total buckets=" + this.buckets.length);
		for (int i = 0; i < this.buckets.length; ++i) {
			final int[] bucket = this.buckets[i];
			System.out.println("    " + i + '=' + (bucket != null ? bucket.length : -1));
		}
	}

}
