/*
 * Gives symbol-based read and write access to a Java field, either static or on a given object.
 * The two static load methods turn a "slash/class/Name.field" symbol, or an owner class plus a
 * field name, into a JavaField. They share one cache and reuse the class blocklist from
 * JavaMethod. When a field can't be resolved, or is refused, the caller gets the shared NO_ACCESS
 * instance. Every read then yields false, 0 or null and every write yields false, so callers never
 * see an exception and must check isReadSupported or isWriteSupported to tell a real value from a
 * default.
 */
package renlera.java;

import valvirel.core.Packages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.FieldAccess;

/**
 * acceso a un campo en un objeto donde el campo es obtenido en base a un simbolo
 */
public abstract class JavaField {
    /**
     * Shared fallback returned by both load methods for refused or unresolvable fields: both
     * support flags are false, reads return the type's default and writes report failure without
     * touching anything.
     */
    private static final JavaField NO_ACCESS = new JavaField() {
        public boolean isReadSupported() {
            return false;
        }

        public boolean isWriteSupported() {
            return false;
        }

        // Reads ignore the target object, so passing a real instance still yields false, 0 or null
        // here.
        public @Override boolean readBoolean() {
            return false;
        }

        public @Override boolean readBoolean(Object obj) {
            return false;
        }

        public @Override byte readByte() {
            return 0;
        }

        public @Override byte readByte(Object obj) {
            return 0;
        }

        public @Override double readDouble() {
            return 0;
        }

        public @Override double readDouble(Object obj) {
            return 0;
        }

        public @Override char readChar() {
            return 0;
        }

        public @Override char readChar(Object obj) {
            return 0;
        }

        public @Override short readShort() {
            return 0;
        }

        public @Override short readShort(Object obj) {
            return 0;
        }

        public @Override int readInt() {
            return 0;
        }

        public @Override int readInt(Object obj) {
            return 0;
        }

        public @Override float readFloat() {
            return 0;
        }

        public @Override float readFloat(Object obj) {
            return 0;
        }

        public @Override long readLong() {
            return 0;
        }

        public @Override long readLong(Object obj) {
            return 0;
        }

        public @Override Object readObject() {
            return null;
        }

        public @Override Object readObject(Object obj) {
            return null;
        }

        public @Override String readString() {
            return null;
        }

        public @Override String readString(Object obj) {
            return null;
        }

        // Writes always return false, matching the convention in JavaFieldImpl where false means
        // nothing was stored.
        public @Override boolean writeBoolean(boolean value) {
            return false;
        }

        public @Override boolean writeBoolean(Object obj, boolean value) {
            return false;
        }

        public @Override boolean writeByte(byte value) {
            return false;
        }

        public @Override boolean writeByte(Object obj, byte value) {
            return false;
        }

        public @Override boolean writeChar(char value) {
            return false;
        }

        public @Override boolean writeChar(Object obj, char value) {
            return false;
        }

        public @Override boolean writeShort(short value) {
            return false;
        }

        public @Override boolean writeShort(Object obj, short value) {
            return false;
        }

        public @Override boolean writeInt(int value) {
            return false;
        }

        public @Override boolean writeInt(Object obj, int value) {
            return false;
        }

        public @Override boolean writeFloat(float value) {
            return false;
        }

        public @Override boolean writeFloat(Object obj, float value) {
            return false;
        }

        public @Override boolean writeLong(long value) {
            return false;
        }

        public @Override boolean writeLong(Object obj, long value) {
            return false;
        }

        public @Override boolean writeDouble(double value) {
            return false;
        }

        public @Override boolean writeDouble(Object obj, double value) {
            return false;
        }

        public @Override boolean writeObject(Object value) {
            return false;
        }

        public @Override boolean writeObject(Object obj, Object value) {
            return false;
        }

        public @Override boolean writeString(String value) {
            return false;
        }

        public @Override boolean writeString(Object obj, String value) {
            return false;
        }
    };

    /**
     * One cache serves both load methods: load(String) keys entries by the full symbol,
     * load(Class, String) by owner and field name, so the same field reached both ways can end up
     * as two separate entries.
     */
    private static CachedMembers<JavaField> cachedFields = new CachedMembers<>();

    /**
     * @param fieldSymbol el simbolo con la firma del campo
     * @return el acceso al campo, si no se pudo resolver se devuelve un acceso para el cual isReadSupported()==false
     */
    public static JavaField load(String fieldSymbol) {
        // A null symbol is refused before any parsing, so indexOf below never sees null.
        if (fieldSymbol == null) return NO_ACCESS;

        // hp is the position of the first dot, which must separate the slash-form class name from
        // the field name; for "a/b/Owner.count", hp is 9 and the class part is "a/b/Owner". A
        // dotted class name would be cut at its first package dot instead.
        int hp = fieldSymbol.indexOf('.');
        // Symbols with no dot are refused before substring runs, since substring(0, -1) would
        // throw. Symbols flagged by Packages.isAgentPackageInt are also refused, as are symbols
        // whose class part names one of the blocked string classes in
        // JavaMethod.TAINTED_CLASS_NAMES (String, StringBuffer, StringBuilder and, if present,
        // AbstractStringBuilder).
        if ((hp == -1)
                || Packages.isAgentPackageInt(fieldSymbol)
                || JavaMethod.TAINTED_CLASS_NAMES.containsSlashName(fieldSymbol.substring(0, hp))) {
            return NO_ACCESS;
        }

        // A null result means the symbol has not been loaded yet; any stored entry, including
        // NO_ACCESS, is returned as is.
        JavaField fieldAccess = cachedFields.findMember(fieldSymbol);
        if (fieldAccess == null) {
            // The loader comes from the code currently running, or else from the calling class;
            // see JavaMethod.getClassLoader.
            ClassLoader cl = JavaMethod.getClassLoader();
            // Without a loader the symbol can't be resolved, so NO_ACCESS is used. Because it is
            // saved on the next line, later loads of this symbol return NO_ACCESS from the cache
            // without asking for a loader again.
            fieldAccess = (cl == null) ? NO_ACCESS : new JavaFieldImpl(JavaMethod.getClassLoader(), fieldSymbol);
            // Both successful and failed resolutions are stored, so resolution for a given symbol
            // is attempted once per cache entry.
            cachedFields.saveMember(fieldSymbol, fieldAccess);
        }

        return fieldAccess;
    }

    /**
     * @param fieldOwner el tipo dueño del campo
     * @param fieldName el nombre del campo
     * @return el acceso al campo, si no se pudo resolver se devuelve un acceso para el cual isReadSupported()==false
     */
    public static JavaField load(Class<?> fieldOwner, String fieldName) {
        // Either argument being null yields NO_ACCESS before any name is built.
        if ((fieldOwner == null) || (fieldName == null)) return NO_ACCESS;
        // Class.getName gives the dotted form, unlike the slash form checked in load(String), so
        // this check sees a different string for the same class.
        if (Packages.isAgentPackageInt(fieldOwner.getName())) return NO_ACCESS;
        // Blocked classes are matched here by Class object rather than by name, using the same
        // list as JavaMethod.
        if (JavaMethod.TAINTED_CLASSES.contains(fieldOwner)) return NO_ACCESS;

        // A miss returns null; here the field is resolved through the owner's own class loader,
        // not through JavaMethod.getClassLoader.
        JavaField fieldAccess = cachedFields.findMember(fieldOwner, fieldName);
        if (fieldAccess == null) {
            // There is no null-loader check on this path; the owner's loader, null or not, goes
            // straight to FieldAccess, and the result is cached even if isSupported turns out
            // false.
            fieldAccess = new JavaFieldImpl(fieldOwner, fieldName);
            cachedFields.saveMember(fieldOwner, fieldName, fieldAccess);
        }

        return fieldAccess;
    }

    /**
     * Wraps a FieldAccess that was resolved once at construction; every read and write first
     * checks its support flag, then delegates and turns any exception into a default return value.
     */
    private static class JavaFieldImpl extends JavaField {
        private FieldAccess fieldAccess;

        private JavaFieldImpl(ClassLoader classLoader, String symbol) {
            // The symbol is passed unchanged, in the same "slash/Name.field" form that
            // load(String) validated.
            fieldAccess = new FieldAccess(BuiltInSelfTest.ARMR, classLoader, symbol);
        }

        private JavaFieldImpl(Class fieldOwner, String fieldName) {
            // Rebuilds the same symbol form as load(String): the owner's slash name, a dot, then
            // the field name, resolved with the owner's own class loader.
            fieldAccess = new FieldAccess(BuiltInSelfTest.ARMR, fieldOwner.getClassLoader(),
                    ClassSlashName.convert(fieldOwner) + "." + fieldName);
        }

        // JavaField
        public boolean isReadSupported() { return fieldAccess.isSupported(); }

        /**
         * Read and write support come from the same flag, so a resolved field is either fully
         * readable and writable or neither.
         */
        public boolean isWriteSupported() { return fieldAccess.isSupported(); }

        /**
         * The no-argument forms pass null as the target object and otherwise behave like the
         * one-argument form.
         */
        public @Override boolean readBoolean() {
            return readBoolean(null);
        }

        public @Override boolean readBoolean(Object obj) {
            // An unresolved field skips the call entirely and falls through to the default.
            if (isReadSupported()) {
                try {
                    // Any exception from the getter, such as a type mismatch or a bad target, is
                    // swallowed, and control falls to the default below.
                    return fieldAccess.getBoolean(obj);
                } catch (Exception ignored) {}
            }
            // A false here may be the stored value or a failure; only isReadSupported separates
            // the two cases, and even then not a failing getter.
            return false;
        }

        public @Override byte readByte() {
            return readByte(null);
        }

        public @Override byte readByte(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getByte(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override double readDouble() {
            return readDouble(null);
        }

        public @Override double readDouble(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getDouble(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override char readChar() {
            return readChar(null);
        }

        public @Override char readChar(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getChar(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override short readShort() {
            return readShort(null);
        }

        public @Override short readShort(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getShort(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override int readInt() {
            return readInt(null);
        }

        public @Override int readInt(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getInt(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override float readFloat() {
            return readFloat(null);
        }

        public @Override float readFloat(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getFloat(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override long readLong() {
            return readLong(null);
        }

        public @Override long readLong(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getLong(obj);
                } catch (Exception ignored) {}
            }
            return 0;
        }

        public @Override Object readObject() {
            return readObject(null);
        }

        public @Override Object readObject(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getObject(obj);
                } catch (Exception ignored) {}
            }
            return null;
        }

        public @Override String readString() {
            return readString(null);
        }

        public @Override String readString(Object obj) {
            if (isReadSupported()) {
                try {
                    return fieldAccess.getString(obj);
                } catch (Exception ignored) {}
            }
            return null;
        }

        public @Override boolean writeBoolean(boolean value) {
            return writeBoolean(null, value);
        }

        /**
         * Writes follow one pattern: true only when the setter returns normally, false when the
         * field is unresolved or the setter throws.
         */
        public @Override boolean writeBoolean(Object obj, boolean value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setBoolean(obj, value);
                    // Reached only after setBoolean returns normally, so true means the call
                    // completed without an exception.
                    return true;
                } catch (Exception ignored) {}
            }
            // Covers both an unsupported field and a swallowed exception; callers can't tell which
            // happened.
            return false;
        }

        public @Override boolean writeByte(byte value) {
            return writeByte(null, value);
        }

        public @Override boolean writeByte(Object obj, byte value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setByte(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeChar(char value) {
            return writeChar(null, value);
        }

        public @Override boolean writeChar(Object obj, char value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setChar(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeShort(short value) {
            return writeShort(null, value);
        }

        public @Override boolean writeShort(Object obj, short value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setShort(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeInt(int value) {
            return writeInt(null, value);
        }

        public @Override boolean writeInt(Object obj, int value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setInt(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeFloat(float value) {
            return writeFloat(null, value);
        }

        public @Override boolean writeFloat(Object obj, float value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setFloat(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeLong(long value) {
            return writeLong(null, value);
        }

        public @Override boolean writeLong(Object obj, long value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setLong(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeDouble(double value) {
            return writeDouble(null, value);
        }

        public @Override boolean writeDouble(Object obj, double value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setDouble(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeObject(Object value) {
            return writeObject(null, value);
        }

        public @Override boolean writeObject(Object obj, Object value) {
            if (isWriteSupported()) {
                try {
                    fieldAccess.setObject(obj, value);
                    return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        public @Override boolean writeString(String value) {
            // Strings are stored through the object setter, since there is no string-specific
            // setter; readString, by contrast, reads through getString.
            return writeObject((Object) value);
        }

        public @Override boolean writeString(Object obj, String value) {
            return writeObject(obj, (Object) value);
        }
    }

    /**
     * Implemented only by NO_ACCESS and JavaFieldImpl; load returns one of these two, never null.
     */
    public abstract boolean isReadSupported();
    public abstract boolean isWriteSupported();

    /**
     * Each read comes in two forms: with no argument it passes null as the target, and with an
     * argument it reads from the given object. An unreadable field or a failed read returns false,
     * 0 or null.
     */
    public abstract boolean readBoolean();
    public abstract boolean readBoolean(Object obj);

    public abstract byte readByte();
    public abstract byte readByte(Object obj);

    public abstract double readDouble();
    public abstract double readDouble(Object obj);

    public abstract char readChar();
    public abstract char readChar(Object obj);

    public abstract short readShort();
    public abstract short readShort(Object obj);

    public abstract int readInt();
    public abstract int readInt(Object obj);

    public abstract float readFloat();
    public abstract float readFloat(Object obj);

    public abstract long readLong();
    public abstract long readLong(Object obj);

    public abstract Object readObject();
    public abstract Object readObject(Object obj);

    public abstract String readString();
    public abstract String readString(Object obj);

    /**
     * Each write returns true only if the value was stored; the one-argument form writes with a
     * null target.
     */
    public abstract boolean writeBoolean(boolean value);
    public abstract boolean writeBoolean(Object obj, boolean value);

    public abstract boolean writeByte(byte value);
    public abstract boolean writeByte(Object obj, byte value);

    public abstract boolean writeChar(char value);
    public abstract boolean writeChar(Object obj, char value);

    public abstract boolean writeShort(short value);
    public abstract boolean writeShort(Object obj, short value);

    public abstract boolean writeInt(int value);
    public abstract boolean writeInt(Object obj, int value);

    public abstract boolean writeFloat(float value);
    public abstract boolean writeFloat(Object obj, float value);

    public abstract boolean writeLong(long value);
    public abstract boolean writeLong(Object obj, long value);

    public abstract boolean writeDouble(double value);
    public abstract boolean writeDouble(Object obj, double value);

    public abstract boolean writeObject(Object value);
    public abstract boolean writeObject(Object obj, Object value);

    public abstract boolean writeString(String value);
    public abstract boolean writeString(Object obj, String value);
}
