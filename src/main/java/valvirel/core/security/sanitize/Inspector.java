/*
 * Walks an object graph from the current servlet request and sends each String, byte[] and char[]
 * it finds to the sanitization backend. Strings are tainted once they pass. Maps are visited value
 * by value and other objects field by field, up to MAX_DEPTH levels of field nesting, with an
 * identity map so each object is visited once and cycles end. Tainted strings replace the
 * originals in map entries and in String fields, and an ATTACK verdict stops the walk by throwing
 * SanitizerException. The depth counter and the visited map are instance state shared by all the
 * nested calls.
 */
package valvirel.core.security.sanitize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ObjectAccess;

public class Inspector {
  /**
   * One shared instance is thrown for every attack verdict, so its stack trace records this
   * field's creation, not the throw site.
   */
  private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();

  private final SanitizationBackend sanitizationBackend;
  private final Tainter tainter;

  private static final Object DUMMY_VALUE = new Object();
  /**
   * Tested with isInstance, so any subclass of this wrapper also counts as unmodifiable.
   */
  private static final Class<?> UNMODIFIABLE_MAP_CLASS = new ObjectAccess<>("java/util/Collections$UnmodifiableMap").getType();
  /**
   * Only inspectFields adds to the depth; the root object's fields are level 1, so fields three
   * objects deep are the last ones read.
   */
  private static final int MAX_DEPTH = 3;

  private int currentDepth = 0;
  /**
   * Used as an identity set, with DUMMY_VALUE as every value; inspect itself resets only
   * currentDepth, not this map.
   */
  final Map<Object, Object> inspectedObjects = new IdentityHashMap<>();

  public Inspector(final SanitizationBackend sanitizationBackend, final TaintingService taintingService, final TaintDataFactory taintDataFactory) {
    this.sanitizationBackend = sanitizationBackend;
    this.tainter = Tainter.make(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory);
  }

  public Object inspect(final Object obj) throws Exception {
    return inspect(obj, new LoggingDetails());
  }

  /**
   * @param obj - Root object to inspect
   * @param details - {@link LoggingDetails} that will be interpreted by the {@link SanitizationBackend}
   */
  public Object inspect(final Object obj, final LoggingDetails details) throws SanitizerException {
    try {
      if (obj == null) {
        return null;
      }

      // Only consider an object to be part of a servlet request
      // if there is a current event with a non-null URI
      final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
      final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
      // Without a request URI nothing is sanitized or tainted, and the object comes back as it is.
      if (uri == null) {
        return obj;
      }

      return inspectObject(event, obj, details);
    } finally {
      // Runs even when SanitizerException escapes, so the next call starts at depth zero.
      currentDepth = 0;
    }
  }

  Object inspectObject(final ThreadEvent event, final Object obj, final LoggingDetails details) throws SanitizerException {
    if (inspectedObjects.containsKey(obj)) {
      return obj;
    }
    // The object is marked before its contents are visited, so a reference back to it from inside
    // ends the recursion.
    addInspectedObject(obj);

    final Class<?> cls = obj.getClass();

    if (shouldIgnoreClass(cls)) {
      return obj;
    }

    if (cls == String.class || cls == byte[].class || cls == char[].class) {
      if (sanitizationBackend.isSanitizationEnabled()) {
        // With sanitization off, text is neither checked nor logged, but a String is still tainted
        // below.
        final String payload = determineString(obj).trim();
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        if (SanitizerResult.ATTACK.equals(sanitizationBackend.logAndSanitize(payload, details, uri))) {
          throw SANITIZER_EXCEPTION;
        }
      }
    } else if (Map.class.isAssignableFrom(cls)) {
      final boolean isUnmodifiable = isUnmodifiableMap(obj);
      // An unmodifiable map rejects setValue, so its entries are copied into a LinkedHashMap,
      // which keeps their order, and the copy is rewritten.
      final Map<Object, Object> map = isUnmodifiable ? new LinkedHashMap<>((Map<Object, Object>) obj) : (Map<Object, Object>) obj;
      inspectMap(map, details);
      if (isUnmodifiable) {
        // The contents were rewritten in a modifiable copy, and a new unmodifiable wrapper is
        // returned so the caller writes it back to the field.
        return Collections.unmodifiableMap(map);
      }
    } else {
      inspectFields(obj, details);
    }

    // Strings are tainted once they have been sanitized
    if (cls == String.class) {
      // byte[] and char[] fall through and come back unchanged, so callers write nothing back for
      // them.
      return tainter.taint((String) obj);
    }

    return obj;
  }

  private void inspectMap(final Map<Object, Object> map, final LoggingDetails details) throws SanitizerException {
    for (final Map.Entry<Object, Object> entry : map.entrySet()) {
      final Object val = entry.getValue();
      if (val == null) {
        continue;
      } else if (shouldIgnoreClass(val.getClass())) {
        continue;
      }

      final Object key = entry.getKey();
      if (sanitizationBackend.isSanitizationEnabled()) {
        // Only values are inspected; a key serves only as the logged name, and a null key is
        // logged as null.
        final String keyString = key == null ? "null" : key.toString();
        details.update(map, LoggingDetails.formatAsMapKey(keyString));
      }

      final Object taintedVal = inspectObject(ServletServiceEvent.getCurrentEvent(), val, details);

      // Did the value become tainted
      if (taintedVal == val) {
        // The same reference means nothing needs writing, as for a modifiable map or an object
        // whose fields changed in place.
        continue;
      }

      try {
        entry.setValue(taintedVal);
      } catch (final Throwable t) {
        // On a failed setValue the error is logged and the entry keeps its old value.
        VMLog.error(LogCategory.SERVLET, t);
        continue;
      }
    }
  }

  private void inspectFields(final Object obj, final LoggingDetails details) throws SanitizerException {
    try {
      // The increment sits inside try, so the finally decrement always pairs with it, even on this
      // early return.
      if (++currentDepth > MAX_DEPTH) {
        return;
      }

      Class<?> cls = obj.getClass();
      while (cls != null) {
        if (cls == Object.class) {
          return;
        }

        final Field[] fields = cls.getDeclaredFields();
        for (final Field field : fields) {
          if (Modifier.isStatic(field.getModifiers())) {
            continue;
          } else if (shouldIgnoreClass(field.getType())) {
            continue;
          }

          try {
            field.setAccessible(true);
          } catch (final Throwable t) {
            // i.e. unsafe, inline, etc.
            VMLog.error(LogCategory.SERVLET, t);
            continue;
          }

          final Object fieldObj = field.get(obj);
          if (fieldObj == null) {
            continue;
          }
          if (sanitizationBackend.isSanitizationEnabled()) {
            // details is shared and overwritten at every level, so after a nested call it holds
            // the name set last.
            details.update(obj, LoggingDetails.formatAsObjectField(field.getName()));
          }

          // We are recursively calling inspectObject, intentionally not going through inspect methods.
          final Object taintedFieldObj = inspectObject(ServletServiceEvent.getCurrentEvent(), fieldObj, details);

          if (taintedFieldObj == fieldObj) {
            continue;
          }

          // Only strings and unmodifiable maps are written back to the field.
          // TODO should support tainting maps / collections
          if (fieldObj.getClass() != String.class && !isUnmodifiableMap(fieldObj)) {
            continue;
          }

          try {
            field.set(obj, taintedFieldObj);
          } catch (final Throwable t) {
            // i.e. unsafe, inline, etc.
            VMLog.error(LogCategory.SERVLET, t);
            continue;
          }
        }

        cls = cls.getSuperclass();
      }
    } catch (final SanitizerException ex) {
      // Rethrown ahead of the catch-all so that an attack verdict is not swallowed as an error.
      throw ex;
    } catch (final Throwable t) {
      VMLog.error(LogCategory.SERVLET, t);
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
    } finally {
      currentDepth--;
    }
  }

  // Need to use an identity map given two strings could have the same value, but we need to taint both.

  private void addInspectedObject(final Object obj) {
    inspectedObjects.put(obj, DUMMY_VALUE);
  }

  private static String determineString(final Object o) {
    final Class<?> cls = o.getClass();
    if (cls == String.class) {
      return (String) o;
    } else if (cls == byte[].class) {
      // Decoded with the platform default charset
      return new String((byte[]) o);
    } else if (cls == char[].class) {
      return new String((char[]) o);
    } else {
      return "";
    }
  }

  private static boolean shouldIgnoreClass(final Class<?> cls) {
    if (String.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) {
      return false;
    }

    // String and Map types are never skipped; primitives, class loaders, Class objects and the
    // listed JDK-internal packages always are.
    return cls.isPrimitive() || ClassLoader.class.isAssignableFrom(cls) || Class.class.isAssignableFrom(cls)
             || cls.getName().startsWith("sun.misc") || cls.getName().startsWith("jdk.internal") || cls.getName().startsWith("jdk.management")
             || cls.getName().startsWith("java.lang.module") || cls.getName().startsWith("com.sun.management.internal");
  }

  private boolean isUnmodifiableMap(final Object obj) {
    return UNMODIFIABLE_MAP_CLASS.isInstance(obj);
  }

}
