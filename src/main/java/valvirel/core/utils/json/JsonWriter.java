/*
 * Writes JSON text piece by piece to an Appendable, with no buffering of its own and no tree. A
 * single needsComma flag is shared by every method: prepareNextValue reads it to decide whether a
 * comma goes before the next key or value, beginObject and beginArray clear it so the first member
 * gets no comma, endObject and endArray set it so a following sibling does, and putKey clears it
 * so the value after the colon is not prefixed. Each keyed overload is putKey followed by the
 * matching plain put. The caller must balance begin and end calls and pair each key with one
 * value, since nothing here checks the structure.
 */
package valvirel.core.utils.json;

import java.io.IOException;

/**
 * Lightweight JSON writer appending numbers, booleans, strings, objects and arrays
 * to an {@link Appendable}.
 */
public final class JsonWriter {

    private final Appendable target;

    /**
     * True once a complete value or key has been written in the current container, so the next key
     * or value must be preceded by a comma.
     */
    private boolean needsComma;

    public JsonWriter(Appendable target) {
        this.target = target;
    }

    public JsonWriter put(int number) throws IOException {
        prepareNextValue();
        target.append(Integer.toString(number));
        return this;
    }

    public JsonWriter put(String key, int number) throws IOException {
        putKey(key);
        put(number);
        return this;
    }

    public JsonWriter put(long number) throws IOException {
        prepareNextValue();
        target.append(Long.toString(number));
        return this;
    }

    public JsonWriter put(String key, long number) throws IOException {
        putKey(key);
        put(number);
        return this;
    }

    public JsonWriter put(boolean value) throws IOException {
        prepareNextValue();
        target.append(value ? "true" : "false");
        return this;
    }

    public JsonWriter put(String key, boolean value) throws IOException {
        putKey(key);
        put(value);
        return this;
    }

    public JsonWriter put(String value) throws IOException {
        prepareNextValue();
        JsonStrings.appendTo(target, value);
        return this;
    }

    public JsonWriter put(String key, String value) throws IOException {
        putKey(key);
        put(value);
        return this;
    }

    public JsonWriter putKey(String key) throws IOException {
        if (key == null) {
            throw new NullPointerException("JSON Key could not be null");
        }
        // it is valid to serialize a JSON object where you directly put a key
        // right after the beginning of an object. That's why we use prepareNextValue.
        prepareNextValue();
        JsonStrings.appendTo(target, key);
        target.append(':');

        // Cleared after the colon so the following put writes its value directly; for put("a", 1)
        // then put("b", 2) inside an object the output is "a":1,"b":2, the comma coming from the
        // second putKey.
        needsComma = false;
        return this;
    }

    public JsonWriter beginObject() throws IOException {
        prepareNextValue();
        target.append('{');
        needsComma = false;
        return this;
    }

    public JsonWriter beginObject(String key) throws IOException {
        putKey(key);
        beginObject();
        return this;
    }

    /**
     * No prepareNextValue here, so no comma is written before the closing brace; setting the flag
     * makes a sibling written after this object start with a comma.
     */
    public JsonWriter endObject() throws IOException {
        target.append('}');
        needsComma = true;
        return this;
    }

    public JsonWriter beginArray() throws IOException {
        prepareNextValue();
        target.append('[');
        needsComma = false;
        return this;
    }

    public JsonWriter beginArray(String key) throws IOException {
        putKey(key);
        beginArray();
        return this;
    }

    public JsonWriter endArray() throws IOException {
        target.append(']');
        needsComma = true;
        return this;
    }

    /**
     * In a fresh container the first call only sets the flag and writes nothing; later calls write
     * the comma. For example beginArray, put(1), put(2), endArray gives [1,2].
     */
    private JsonWriter prepareNextValue() throws IOException {
        if (needsComma) {
            target.append(',');
        } else {
            needsComma = true;
        }
        return this;
    }
}
