/*
 * Maps IPv4 addresses held as byte arrays to values, using a TreeMap whose comparator looks at the
 * first four bytes, so a new array holding the same address finds the existing entry.
 */
package valvirel.core.armr.socket;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class IpAddressLookupTable <T> {
    /**
     * Arrays use identity equality, so an ordinary hash map would miss lookups made with a
     * different array; the content comparator avoids that.
     */
    private final TreeMap<byte[], T> values = new TreeMap<>(new ExactIp4AddressComparator());
    private static final int IP4_BYTES_ARRAY_LENGTH = 4;

    T get(byte[] address) {
        return values.get(address);
    }

    void put(byte[] address, T value) {
        values.put(address, value);
    }

    Collection<T> getValues() {
        return values.values();
    }

    private class ExactIp4AddressComparator implements Comparator<byte[]> {
        @Override
        public int compare(byte[] left, byte[] right) {
            // Only four bytes are read: a shorter array throws ArrayIndexOutOfBoundsException, and
            // longer arrays that agree on these bytes count as the same key. Bytes are signed, so
            // 200 (stored as -56) sorts before 10, but the order is consistent, which is all
            // lookup needs.
            for (int i = 0; i < IP4_BYTES_ARRAY_LENGTH; i++) {
                int value = left[i] - right[i];
                if (value != 0) {
                    return value;
                }
            }
            return 0;
        }
    }
}
