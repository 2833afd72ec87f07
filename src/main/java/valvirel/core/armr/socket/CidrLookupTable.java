/*
 * Maps CIDR blocks to values in a tree ordered longest mask first, so get(int) scans from the most
 * specific block and returns the value of the first one containing the address, or null.
 * get(ArmrCidr) instead scans for an entry whose CIDR value is equal.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

class CidrLookupTable<T> {
    private final TreeMap<ArmrCidrWrapper, T> values = new TreeMap<>(new ArmrCidrWrapperComparator());

    void put(final ArmrCidrWrapper armrCidrWrapper, final T value) {
        // A key comparing equal to an existing one, with the same mask and address, replaces the
        // earlier value.
        this.values.put(armrCidrWrapper, value);
    }

    T get(final int ip) {
        if (this.values.isEmpty()) {
            return null;
        }

        for (final ArmrCidrWrapper armrCidr : this.values.keySet()) {
            if (armrCidr.contains(ip)) {
                return this.values.get(armrCidr);
            }
        }

        return null;
    }

    Collection<T> getValues() {
        return this.values.values();
    }

    T get(final ArmrCidr otherCidr) {
        for (final Map.Entry<ArmrCidrWrapper, T> entry : this.values.entrySet()) {
            if (entry.getKey().armrCidr.equals(otherCidr)) {
                return entry.getValue();
            }
        }

        return null;
    }

    boolean contains(final ArmrCidr otherCidr) {
        return get(otherCidr) != null;
    }
}
