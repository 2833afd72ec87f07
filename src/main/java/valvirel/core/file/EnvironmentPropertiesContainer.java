package valvirel.core.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Allows effectively manipulate environment variables lists in different representations.
 */
abstract class EnvironmentPropertiesContainer {

    private static final char EQUALS = '=';

    /**
     * The JVM (System.getenv()) environment variable table. Since variables are moreless constant, executing getenv()
     * all the time is overkill. So we get access to the list once and cache its reference in this constant.
     */
    private static final Map<String, String> SYSTEM_ENV = System.getenv();

    /**
     * Returns a container which represents JVM environment variables.
     */
    static EnvironmentPropertiesContainer system() {
        // Wraps the shared System.getenv() map directly, so editing must first copy it into a
        // LinkedHashMap; writing into SYSTEM_ENV itself would fail because that map is
        // unmodifiable.
        return new EnvironmentPropertiesMap(SYSTEM_ENV) {

            public EnvironmentPropertiesEditable makeEditable() {
                return new EnvironmentPropertiesMap(new LinkedHashMap<String, String>(values));
            }
        };
    }

    /**
     * Makes the new environment properties container out of the given array of "name=value" properties.
     */
    static EnvironmentPropertiesContainer from(final String[] envp) {
        // A null environment maps to one shared empty container, so callers never have to
        // null-check the result of from().
        if (envp == null) return NULL_VALUE;
        return new EnvironmentPropertiesArray(envp);
    }

    /**
     * Makes the new environment properties  container out of the given map of "name=value" properties.
     */
    static EnvironmentPropertiesContainer from(final Map<String, String> envp) {
        if (envp == null) return NULL_VALUE;
        return new EnvironmentPropertiesMap(envp);
    }

    /**
     * Looks for and returns the value of the property with given name. If the property does not exist, returns null.
     */
    public abstract String valueOf(String propertyName, boolean isCaseSensitiv);

    /**
     * Indicates that no property is known.
     */
    public abstract boolean isEmpty();

    /**
     * Transforms the instance of the container into the EnvironmentPropertiesEditable instance which may be changed by
     * then.
     */
    public abstract EnvironmentPropertiesEditable makeEditable();

    /**
     * Returns the list of the key=value pairs as an array of the strings.
     */
    public abstract String[] toStringArray();

    /**
     * Container standing for a missing (null) environment: it holds no properties and answers every lookup with null.
     */
    private static final EnvironmentPropertiesContainer NULL_VALUE = new EnvironmentPropertiesContainer() {

        public String valueOf(String propertyName, boolean isCaseSensitiv) {
            return null;
        }

        public boolean isEmpty() {
            return true;
        }

        public void putAllInto(Map<String, String> map) {
        }

        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(new LinkedHashMap<String, String>());
        }

        public String[] toStringArray() {
            return EMPTY_ARRAY;
        }
    };

    public abstract void putAllInto(Map<String, String> map);

    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * The EnvironmentPropertiesContainer's basic implementation based on an array of property "name=value" strings.
     */
    private static class EnvironmentPropertiesArray extends EnvironmentPropertiesContainer {

        private final String[] values;

        private EnvironmentPropertiesArray(final String[] envp) {
            this.values = envp;
        }

        public String valueOf(final String propertyName, final boolean isCaseSensitive) {
            for (final String keyEqualsValue : values) {
                final int firstEqualsIndex = keyEqualsValue.indexOf(EQUALS);
                // The index of the first '=' must equal the name's length, so "PATH" matches
                // "PATH=/bin" but not "PATHEXT=.COM". Entries with no '=' are skipped.
                if (firstEqualsIndex > -1 && firstEqualsIndex == propertyName.length()
                        && propertyName.regionMatches(!isCaseSensitive, 0, keyEqualsValue, 0, firstEqualsIndex)) {
                    final int valueStartIndex = firstEqualsIndex + 1;
                    // This is always true once an '=' was found; "A=" gives an index of 2 on a
                    // length of 2, and substring then returns "".
                    if (valueStartIndex <= keyEqualsValue.length()) {
                        return keyEqualsValue.substring(valueStartIndex);
                    }
                }
            }
            return null;
        }

        public boolean isEmpty() {
            return values.length == 0;
        }

        public void putAllInto(final Map<String, String> map) {
            // Builds a temporary map from the array so that the parsing rules in
            // environmentArrayToMap apply here as well.
            new EnvironmentPropertiesMap(this).putAllInto(map);
        }

        public EnvironmentPropertiesEditable makeEditable() {
            // Parses into a new LinkedHashMap, so later edits never touch the source array.
            return new EnvironmentPropertiesMap(this);
        }

        public String[] toStringArray() {
            // Returns the array the container was built from, not a copy, so writes into the
            // result also change this container.
            return values;
        }
    }

    /**
     * The EnvironmentPropertiesContainer's basic implementation based on a {@code Map} object.
     */
    private static class EnvironmentPropertiesMap extends EnvironmentPropertiesEditable {

        /**
         * Shared by reference with whoever built this container; put and remove change that map,
         * and they throw if it is unmodifiable.
         */
        protected final Map<String, String> values;

        public EnvironmentPropertiesMap(final Map<String, String> envp) {
            this.values = envp;
        }

        public EnvironmentPropertiesMap(final EnvironmentPropertiesArray another) {
            values = environmentArrayToMap(another.values);
        }

        public EnvironmentPropertiesMap(final EnvironmentProperties2DArray another) {
            values = environment2DArrayToMap(another.values);
        }

        /**
         * Scans every entry instead of calling get(), because a case-insensitive match can only be
         * found that way. When keys differ only in case, the first entry in iteration order wins.
         */
        public String valueOf(final String propertyName, final boolean isCaseSensitive) {
            for (final Map.Entry<String, String> entry : values.entrySet()) {
                if (isCaseSensitive ? propertyName.equals(entry.getKey()) : propertyName.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
            return null;
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        public void putAllInto(final Map<String, String> map) {
            for (final Map.Entry<String, String> entry : values.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        public EnvironmentPropertiesEditable remove(final String key) {
            values.remove(key);
            return this;
        }

        public EnvironmentPropertiesEditable put(final String key, final String value) {
            values.put(key, value);
            return this;
        }

        public EnvironmentPropertiesEditable makeEditable() {
            // Already editable, so this returns the same instance, and edits show up in every
            // holder of this container.
            return this;
        }

        public String[] toStringArray() {
            return environmentMapToArray(values);
        }
    }

    /**
     * Subclass of EnvironmentPropertiesContainer that is intended to represent list of environment properties in its
     * mutable state. New properties may be added and old removed (or overwritten).
     */
    private abstract static class EnvironmentPropertiesEditable extends EnvironmentPropertiesContainer {

        /**
         * Removes the property with the given name. Returns this instance.
         */
        public abstract EnvironmentPropertiesEditable remove(String name);

        /**
         * Sets the property with the given name to the given value, replacing any old value. Returns this instance.
         */
        public abstract EnvironmentPropertiesEditable put(String name, String value);
    }

    /**
     * The EnvironmentPropertiesContainer's basic implementation based on a 2D array like ("name","value") elements.
     */
    private static class EnvironmentProperties2DArray extends EnvironmentPropertiesContainer {

        private String[][] values;

        private EnvironmentProperties2DArray(final String[][] envp) {
            this.values = envp;
        }

        public String valueOf(final String propertyName, final boolean isCaseSensitive) {
            for (final String[] entry : values) {
                // Each element must have at least two entries: [0] is the name and [1] is the
                // value.
                if (isCaseSensitive ? propertyName.equals(entry[0]) : propertyName.equalsIgnoreCase(entry[0])) return entry[1];
            }
            return null;
        }

        public boolean isEmpty() {
            return values.length == 0;
        }

        public void putAllInto(final Map<String, String> map) {
            for (final String[] entry : values) {
                map.put(entry[0], entry[1]);
            }
        }

        public String[] toStringArray() {
            return environment2DtoArray(values);
        }

        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(this);
        }
    }

    static String[] environment2DtoArray(final String[][] environment2D) {
        final String[] values = new String[environment2D.length];
        for (int i = 0; i < environment2D.length; i++) {
            final String[] keyValue = environment2D[i];
            values[i] = keyValue[0] + EQUALS + keyValue[1];
        }
        return values;
    }

    static String[] environmentMapToArray(final Map<String, String> environmentMap) {
        final Set<Map.Entry<String, String>> entrySet = environmentMap.entrySet();
        final String[] values = new String[entrySet.size()];
        int i = 0;
        for (final Map.Entry<String, String> entry : entrySet) {
            values[i++] = entry.getKey() + EQUALS + entry.getValue();
        }
        return values;
    }

    static Map<String, String> environment2DArrayToMap(final String[][] values) {
        final LinkedHashMap<String, String> map = new LinkedHashMap<>(values.length);
        for (final String[] keyValuePair : values) {
            map.put(keyValuePair[0], keyValuePair[1]);
        }
        return map;
    }

    /**
     * Keeps insertion order, and a later duplicate name overwrites an earlier one. "A=b=c" gives
     * "A" -> "b=c", and "A" with no '=' gives "A" -> "". A leading '=' gives an empty key.
     */
    static Map<String, String> environmentArrayToMap(final String[] values) {
        final LinkedHashMap<String, String> map = new LinkedHashMap<>(values.length);
        for (final String keyEqualsValue : values) {
            final int firstEqualsIndex = keyEqualsValue.indexOf(EQUALS);
            if (firstEqualsIndex > -1) {
                final int valueStartIndex = firstEqualsIndex + 1;
                if (valueStartIndex <= keyEqualsValue.length()) {
                    map.put(keyEqualsValue.substring(0, firstEqualsIndex), keyEqualsValue.substring(valueStartIndex, keyEqualsValue.length()));
                    keyEqualsValue.substring(valueStartIndex);
                } else map.put(keyEqualsValue.substring(0, firstEqualsIndex), "");
            } else map.put(keyEqualsValue, "");
        }
        return map;
    }
}
