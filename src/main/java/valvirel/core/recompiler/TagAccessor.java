/*
 * Finds, and creates when needed, the per-object Tag kept in a field that registered classes
 * carry. tagClass registers a class name before use. Later, getTag looks up the object's runtime
 * class in SLOW_CLASS_CACHE; on a miss it walks the superclass chain under a lock to the nearest
 * registered class, resolves that class's tag field offset once and copies the accessor for the
 * concrete class. The object's field is then read through UnsafeUtils at that offset, and a new
 * Tag is stored when the field is still null.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import jdk.internal.vm.annotation.Contended;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

public final class TagAccessor {

    /**
     * Registered accessors keyed by interned dotted name; their clazz and pointer are filled on
     * the first lookup.
     */
    private static final ConcurrentHashMap<String, TagAccessor> TAGGED_CLASSES = new ConcurrentHashMap<>(128);
    /**
     * Accessors per concrete runtime class, each copied from the accessor of the registered
     * ancestor.
     */
    private static final ConcurrentHashMap<Class, TagAccessor> SLOW_CLASS_CACHE = new ConcurrentHashMap<>(128);
    /**
     * Grown by tagClass and replaced through the volatile write only after the new slot is filled.
     */
    private static volatile TagAccessor[] FAST_CLASS_CACHE = new TagAccessor[128];
    private static int nextFastClassCacheIndex;

    private Class clazz;
    private TagAccessor nextSubclass;
    /**
     * Offset of the tag field; 0 means not yet resolved.
     */
    private long pointer;

    private final String internDotName;

    @Contended
    private TagAccessor lastGet;

    private TagAccessor(String className) {
        this(className, null, 0);
    }

    private TagAccessor(String className, Class clazz, long pointer) {
        this.internDotName = className.replace('/', '.').intern();
        this.clazz = clazz;
        this.pointer = pointer;
        this.lastGet = this;
    }

    public Class getType() {
        if(clazz == null) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        }
        return this.clazz;
    }
    private TagAccessor cloneFor(Class clazz) {
        if(!this.clazz.isAssignableFrom(clazz)){
            invalidClass(clazz);
        }
        // The copy keeps the offset, because a field declared in a superclass sits at the same
        // offset in every subclass instance.
        return new TagAccessor(clazz.getName(), clazz, pointer);
    }

    private void initClassAndPointer(Class clazz) {
        // Compared by reference against the interned registered name.
        if(internDotName != clazz.getName()) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        }
        if (this.clazz == null) {
            this.clazz = clazz;
        }
        initPointer();
    }

    private long initPointer() {
        long thisPointer = this.pointer;
        if (thisPointer == 0) {
            try {
                // The field is looked up on the registered class itself, since getDeclaredField
                // does not search superclasses.
                Field field = this.clazz.getDeclaredField(MethodHookConsumer.TAG_FIELD.getName());
                this.pointer = thisPointer = UnsafeUtils.objectFieldOffset(field);
            }
            catch (final Throwable error) {
                throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(error);
            }
        }
        return thisPointer;
    }

    private final Tag unsafeGet(final Object object) {

        long thisPointer = this.pointer;
        if(thisPointer == 0) {
            thisPointer = initPointer();
        }

        final Object prevTag = UnsafeUtils.getObject(object, thisPointer);
        if(prevTag != null) {
            return (Tag) prevTag;
        }
        // A missing tag is created on first access and stored into the object.
        return unsafeAlloc(object, thisPointer);
    }

    private final Tag unsafeAlloc(Object object, long thisPointer) {
        final Tag tag = new Tag();
        UnsafeUtils.putObject(object, thisPointer, tag);
        return tag;
    }

    @Override
    public String toString() {
        return "TagAccessor@" + internDotName + "{" +
                "next=" + nextSubclass +
                '}';
    }

    /**
     * Accepts slash or dotted names; registering the same name twice goes to the self-test
     * failure. Returns the slot index used in FAST_CLASS_CACHE.
     */
    static synchronized int tagClass(String className) {
        final String dotName = className.replace('/', '.');
        if (TAGGED_CLASSES.containsKey(dotName)) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        }
        final String internDotName = dotName.intern();
        TAGGED_CLASSES.put(internDotName, new TagAccessor(internDotName));
        int fastCacheIndex = nextFastClassCacheIndex++;
        TagAccessor[] fastCache = FAST_CLASS_CACHE;
        // With the initial 128 slots, index 128 triggers a copy to 192 slots; later growth is also
        // 64 slots at a time.
        if (fastCacheIndex >= fastCache.length) {
            fastCache = Arrays.copyOf(fastCache, fastCache.length + 64);
        }
        fastCache[fastCacheIndex] = new TagAccessor(internDotName);
        FAST_CLASS_CACHE = fastCache;
        return fastCacheIndex;
    }

    private static synchronized TagAccessor loadAccessorFor(Class clazz) {
        try {
            // Stops before Object, so a class with no registered ancestor yields null.
            for (Class cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                TagAccessor accessor = TAGGED_CLASSES.get(cls.getName());
                if (accessor != null) {
                    accessor.initClassAndPointer(cls);
                    // The registered accessor is bound to the ancestor that declares the field,
                    // then copied for the concrete class that was asked for.
                    accessor = accessor.cloneFor(clazz);
                    return accessor;
                }
            }
            return null;
        }
        catch (Throwable err) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(err);
        }
    }

    @Deprecated
    public static Tag getTag(Object object) {
        if (object != null) {
            return getUnknownTag(object);
        }
        return null;
    }

    private static Tag getUnknownTag(final Object object) {
        if (object != null) {
            Class clazz = object.getClass();
            TagAccessor accessor = SLOW_CLASS_CACHE.get(clazz);
            if(accessor != null) {
                return accessor.unsafeGet(object);
            }

            /* lazy bind Tags for object class */
            return getUnknownTagSlow(object, clazz);
        }
        return invalidObject(object);
    }

    /* lazy bind Tags for object class */
    private static synchronized Tag getUnknownTagSlow(Object object, Class clazz) {
        TagAccessor accessor;
        // Checks again under the lock because another thread may have filled the cache after the
        // unlocked miss in getUnknownTag.
        if (null == (accessor = SLOW_CLASS_CACHE.get(clazz))) {
            accessor = loadAccessorFor(clazz);
            if(accessor == null) {
                // invalidClass always throws, so an unregistered class never reaches the cache.
                invalidClass(clazz);
            }
            SLOW_CLASS_CACHE.putIfAbsent(clazz, accessor);
        }
        return accessor.unsafeGet(object);
    }

    private static UnsupportedOperationException invalidClass(Class clazz) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid class '" + clazz + '\'');
    }

    private static Tag invalidObject(Object object) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid object '" + (object != null ? object.getClass() : null) + '\'');
    }

}
