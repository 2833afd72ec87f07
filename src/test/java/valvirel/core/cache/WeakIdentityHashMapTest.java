/*
 * Checks that WeakIdentityHashMap tells keys apart by identity rather than equals, and that it
 * drops an entry once its key is no longer reachable elsewhere.
 */
package valvirel.core.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WeakIdentityHashMapTest {

	@Test
	void equalKeysThatAreDistinctObjectsKeepTheirOwnValues() {
		Map<Object, String> map = new WeakIdentityHashMap<>();
		// new String gives two distinct objects with equal contents, so a map keyed by equals
		// would keep only one entry.
		String first = new String("select 1");
		String second = new String("select 1");
		map.put(first, "first");
		map.put(second, "second");

		assertEquals("first", map.get(first));
		assertEquals("second", map.get(second));
		assertNull(map.get("select 1"));
		assertEquals("first", map.remove(first));
		assertEquals(Map.of(second, "second"), map);
	}

	@Test
	void entriesGoAwayOnceTheirKeysAreCollected() throws InterruptedException {
		Map<Object, String> map = new WeakIdentityHashMap<>();
		Object kept = new Object();
		map.put(kept, "kept");
		map.put(new Object(), "dropped");

		// System.gc is only a request, so the loop retries until the entry is gone.
		for (int attempt = 0; attempt < 100 && map.size() > 1; attempt++) {
			System.gc();
			Thread.sleep(10);
		}
		assertEquals(Map.of(kept, "kept"), map);
	}
}
