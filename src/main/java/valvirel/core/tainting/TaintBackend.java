/*
 * Implements TaintingService on a TaintStore, adding null handling and a size cap. A taint array
 * longer than maxTaintDataLength is replaced by null, and char or byte arrays longer than the cap
 * are left untouched. Enable and disable calls are forwarded to a TaintSwitch. Whether strings
 * with a cached hash may be tainted is decided once at construction from the caller's choice, the
 * store and the JVM vendor. Every newTaintedString builds a new String, so taint never lands on
 * the caller's instance.
 */
package valvirel.core.tainting;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.env.JREInfo;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

public final class TaintBackend implements TaintingService {

    private final TaintStore taintStore;
    /**
     * When false, setTaintDataDeprecated leaves strings whose hash is already cached untouched.
     */
    private final boolean canTaintHashedStrings;
    /**
     * The cap on taint array length; over-long arrays are dropped, and over-long targets are left
     * untainted.
     */
    private final int maxTaintDataLength;
    private final TaintSwitch taintSwitchImpl;

    public TaintBackend(TaintStore taintStore, Boolean canTaintHashedStrings, TaintSwitch taintSwitchImpl, int maxTaintDataLength) {

        this.taintStore = taintStore;
        this.canTaintHashedStrings = figureOutIfCanTaintHashedString(canTaintHashedStrings, taintStore);
        this.taintSwitchImpl = taintSwitchImpl;
        this.maxTaintDataLength = maxTaintDataLength;
    }

    /**
     * Only OpenJDK and Oracle hosts report support.
     */
    static boolean jvmSupportsTaintedHashcodes(JREInfo hostInfo) {
        return hostInfo.isOpenJDK() || hostInfo.isOracle();
    }

    @Override
    public boolean isTaintSourceEnabled(TaintSource sourceToCheck) {
        return taintSwitchImpl.isTaintSourceEnabled(sourceToCheck);
    }

    @Override
    public boolean isTaintingEnabled() {
        return taintSwitchImpl.isTaintingEnabled();
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sourcesToSet) {
        taintSwitchImpl.setTaintingEnabled(sourcesToSet);
    }

    @Override
    public synchronized void setTaintingDisabled(EnumSet<TaintSource> sourcesToSet) {
        taintSwitchImpl.setTaintingDisabled(sourcesToSet);
    }

    /**
     * An explicit caller choice wins. Otherwise a store that does not taint string hash codes can
     * taint any string, and one that does depends on the JVM vendor check.
     */
    private boolean figureOutIfCanTaintHashedString(Boolean userSelection, TaintStore taintStore) {

        if (userSelection != null)
            return userSelection;
        if (!taintStore.isStringHashcodeTainted())
            return true;
        return jvmSupportsTaintedHashcodes(JREInfo.getHostInfo());
    }

    @Override
    public boolean isTainted(String string) {
        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isTainted(StringBuilder string) {

        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isTainted(StringBuffer string) {

        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(String string) {

        return string == null || !taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(StringBuilder string) {

        return string == null || !taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(StringBuffer string) {

        return string == null || !taintStore.isTainted(string);
    }

    /**
     * Returns null for an over-long array, which callers hand on to the store in place of the
     * data; e.g. with a cap of 100, a 101-entry array becomes null.
     */
    private TaintData[] checkTaintDataSize(TaintData[] data) {

        if (data != null &&
            data.length > this.maxTaintDataLength) {

            return null;
        }
        return data;
    }

    /**
     * Reads String's cached hash field directly. A non-zero value counts as hashed unless the
     * store already has the string tainted. A zero field can mean "not computed yet" or a real
     * zero hash, so the hash is computed and only a real 0 counts as hashed.
     */
    private boolean isStringHashed(String string) {
        final int hashCode = UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET);
        if (hashCode != 0) {
            if (taintStore.isTainted(string))
                return false;
            return true;
        }
        return HashcodeHelper.computeHashCode(string) == 0;
    }

    @Override
    public void clearTaintData(String string) {
        // Passes true so clearing is never blocked by the hashed-string check.
        if (string != null)
            setTaintDataUnsafe(string, null, true);
    }

    @Override
    public String newTaintedString(String string, TaintData data) {
        if (string != null) {
            // Works on a copy so taint is attached to a new instance.
            string = new String(string);
            if (data != null) {
                final int length = string.length();
                // A string longer than the cap is returned as an untainted copy.
                if (length > this.maxTaintDataLength) {
                    return string; // string too large for tainting
                } else {
                    // Every char gets the same TaintData, e.g. a 5-char string gets 5 references
                    // to data.
                    final TaintData[] dataArray = new TaintData[length];
                    Arrays.fill(dataArray, data);
                    setTaintDataUnsafe(string, dataArray, true);
                }
            }
        }
        return string;
    }

    @Override
    public String newTaintedString(char[] chars, TaintData[] data) {

        if (chars != null)
            return newTaintedString(chars, 0, chars.length, data);
        return null;
    }

    @Override
    public String newTaintedString(char[] chars, int off, int length, TaintData[] data) {

        String string = null;
        if (chars != null) {
            string = new String(chars, off, length);
            // data is attached as given after the size check, so index 0 of data describes
            // chars[off].
            data = checkTaintDataSize(data);
            if (data != null)
                setTaintDataUnsafe(string, data, true);
        }
        return string;
    }

    @Override
    public String newTaintedString(String string, TaintData[] data) {

        if (string != null) {
            string = new String(string);
            data = checkTaintDataSize(data);
            if (data != null) {
                setTaintDataUnsafe(string, data, true);
            }
        }
        return string;
    }

    private void setTaintDataUnsafe(String string, TaintData[] data, boolean canTaintHashedStrings) {
        taintStore.setTaintData(string, data, canTaintHashedStrings);
    }

    @Override
    @Deprecated
    public void setTaintDataDeprecated(String string, TaintData[] data) {
        // Skipped only when hashed strings are excluded and this string's hash is already cached.
        if (string != null &&
            (canTaintHashedStrings ||
             !isStringHashed(string))) {
            data = checkTaintDataSize(data);
            setTaintDataUnsafe(string, data, canTaintHashedStrings);
        }
    }

    @Override
    public void setTaintData(StringBuilder string, TaintData[] data) {

        if (string != null) {
            data = checkTaintDataSize(data);
            taintStore.setTaintData(string, data);
        }
    }

    @Override
    public void updateTaintData(StringBuilder string, TaintData[] oldData, TaintData[] newData) {

        if (string != null) {
            newData = checkTaintDataSize(newData);
            taintStore.updateTaintData(string, oldData, newData);
        }
    }

    @Override
    public void setTaintData(StringBuffer string, TaintData[] data) {

        if (string != null) {
            data = checkTaintDataSize(data);
            taintStore.setTaintData(string, data);
        }
    }

    @Override
    public void updateTaintData(StringBuffer string, TaintData[] oldData, TaintData[] newData) {

        if (string != null) {
            newData = checkTaintDataSize(newData);
            taintStore.updateTaintData(string, oldData, newData);
        }
    }

    @Override
    public TaintData[] getTaintData(String string) {

        if (string != null)
            return taintStore.getTaintData(string);
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuilder string) {

        if (string != null)
            return taintStore.getTaintData(string);
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuffer string) {

        if (string != null)
            return taintStore.getTaintData(string);
        return null;
    }

    @Override
    public TaintData[] getTaintData(char[] chars) {

        if (chars != null)
            return taintStore.getTaintData(chars);
        return null;
    }

    @Override
    public void setTaintData(char[] chars, TaintData[] data) {

        if (chars == null ||
            chars.length > this.maxTaintDataLength) {
            return;
        }
        // Arrays.copyOf pads with nulls or truncates, e.g. 3 entries for a 5-char array gain 2
        // null entries.
        if (data != null && chars.length != data.length) {
            data = Arrays.copyOf(data, chars.length);
        }
        taintStore.setTaintData(chars, data);
    }

    @Override
    public void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {

        if (chars == null ||
            chars.length > this.maxTaintDataLength) {
            return;
        }
        taintStore.updateTaintData(chars, dataStart, from, fromStart, length);
    }

    @Override
    public boolean isTainted(char[] chars) {

        if (chars != null) {
            return taintStore.isTainted(chars);
        }
        return false;
    }

    @Override
    public boolean isNotTainted(char[] chars) {

        return !isTainted(chars);
    }

    @Override
    public String toTaintedString(char[] chars, int off, int length) {

        if (chars == null) {
            return null;
        }
        TaintData[] data = getTaintData(chars);
        if (data != null) {
            // An offset outside the taint array or a non-positive length gives untainted output.
            // Otherwise the range is copied, and copyOfRange pads with nulls when it runs past the
            // end; e.g. 4 entries, off 2, length 5 gives 2 real and 3 null.
            if (off < 0 ||
                off >= data.length ||
                length <= 0)
                data = null;
            else
                data = Arrays.copyOfRange(data, off, off + length);
        }

        return newTaintedString(chars, off, length, data);
    }

    @Override
    public TaintData[] getTaintData(byte[] bytes) {

        if (bytes != null)
            return taintStore.getTaintData(bytes);
        return null;
    }

    @Override
    public void setTaintData(byte[] bytes, TaintData[] data) {

        if (bytes == null ||
            bytes.length > this.maxTaintDataLength) {
            return;
        }
        if (data != null && bytes.length != data.length) {
            data = Arrays.copyOf(data, bytes.length);
        }
        taintStore.setTaintData(bytes, data);
    }

    @Override
    public void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {

        if (bytes == null ||
            bytes.length > this.maxTaintDataLength) {
            return;
        }
        taintStore.updateTaintData(bytes, dataStart, from, fromStart, length);
    }

    @Override
    public boolean isTainted(byte[] bytes) {

        if (bytes != null) {
            return taintStore.isTainted(bytes);
        }
        return false;
    }

    @Override
    public boolean isNotTainted(byte[] bytes) {

        return !isTainted(bytes);
    }

    @Override
    public int maxTaintDataLength() {
        return this.maxTaintDataLength;
    }

    @Override
    public boolean isUsingCapacityExpansion() {
        return taintStore.isUsingCapacityExpansion();
    }
}
