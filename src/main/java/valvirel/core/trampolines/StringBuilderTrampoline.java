/*
 * Routes StringBuilder operations through static methods that take the receiving builder first,
 * followed by the original call's arguments; each method's InvokeHookFor annotation names the JVM
 * signature it stands for. Most routes ask TaintTrampoline whether the builder and, for object
 * arguments, the incoming value may carry taint. When they do not, the route calls the ordinary
 * StringBuilder method and returns its result unchanged. Otherwise it passes the same arguments to
 * the matching abstract Impl method on the shared instance held in the static impl field.
 * CharSequence and Object overloads first narrow their argument and then re-enter the more
 * specific routes.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

public abstract class StringBuilderTrampoline extends BootstrapTrampoline {

  /**
   * Shared by every route and every subclass. Only the constructor assigns it, and only while it
   * is still null, so it holds the first subclass instance created. Until a subclass has been
   * constructed, any route that reaches an impl call dereferences null and throws
   * NullPointerException.
   */
  protected static StringBuilderTrampoline impl;

  protected StringBuilderTrampoline() {
    // The null check makes the first instance win: constructing instance A and then instance B
    // leaves impl pointing at A.
    if (impl == null) {
      impl = this;
    }
  }

  /**
   * Returns the shared instance, which can be a different object from this if another subclass
   * instance was constructed earlier.
   */
  protected final StringBuilderTrampoline getImpl() {
    return impl;
  }

  /**
   * The static routes below call these slow-path counterparts only after deciding taint may be
   * involved. Each one receives the builder plus the call's own arguments and returns what the
   * matching StringBuilder method returns.
   */
  protected abstract StringBuilder append_StringImpl(StringBuilder builder, String x);

  protected abstract StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder x);

  protected abstract StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer x);

  protected abstract StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence x);

  protected abstract StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence s, int start, int end);

  public abstract StringBuilder append_StringImpl(StringBuilder builder, String str, int i1, int i2);

  public abstract StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder x, int start, int end);

  protected abstract StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer sb, int start, int end);

  protected abstract StringBuilder append_charArrayImpl(StringBuilder builder, char[] str);

  protected abstract StringBuilder append_charArrayImpl(StringBuilder builder, char[] str, int offset, int len);

  protected abstract StringBuilder append_booleanImpl(StringBuilder builder, boolean b);

  protected abstract StringBuilder append_charImpl(StringBuilder builder, char c);

  protected abstract StringBuilder append_intImpl(StringBuilder builder, int i);

  protected abstract StringBuilder append_longImpl(StringBuilder builder, long lng);

  protected abstract StringBuilder append_floatImpl(StringBuilder builder, float f);

  protected abstract StringBuilder append_doubleImpl(StringBuilder builder, double d);

  protected abstract StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint);

  protected abstract StringBuilder deleteImpl(StringBuilder builder, int start, int end);

  protected abstract StringBuilder deleteCharAtImpl(StringBuilder builder, int index);

  protected abstract StringBuilder replace_StringImpl(StringBuilder builder, int offset, int end, String str);

  protected abstract StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] str, int str_offset,
                                                        int len);

  protected abstract StringBuilder insert_StringImpl(StringBuilder builder, int offset, String str);

  protected abstract StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] str);

  protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence s);

  protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder str);

  protected abstract StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer sb);

  protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence s, int start,
                                                           int end);

  protected abstract StringBuilder insert_StringImpl(StringBuilder builder, int offset, String str, int str_offset,
                                                     int str_len);

  protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder str,
                                                            int str_offset, int str_len);

  protected abstract StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer str,
                                                           int str_offset, int str_len);

  protected abstract StringBuilder insert_booleanImpl(StringBuilder builder, int offset, boolean b);

  protected abstract StringBuilder insert_charImpl(StringBuilder builder, int offset, char c);

  protected abstract StringBuilder insert_intImpl(StringBuilder builder, int offset, int i);

  protected abstract StringBuilder insert_longImpl(StringBuilder builder, int offset, long l);

  protected abstract StringBuilder insert_floatImpl(StringBuilder builder, int offset, float f);

  protected abstract StringBuilder insert_doubleImpl(StringBuilder builder, int offset, double d);

  protected abstract StringBuilder reverseImpl(StringBuilder builder);

  public abstract String toStringImpl(StringBuilder builder);

  protected abstract String substringImpl(StringBuilder builder, int start, int end);

  protected abstract CharSequence subSequenceImpl(StringBuilder builder, int start, int end);

  protected abstract String substringImpl(StringBuilder builder, int start);

  protected abstract void setCharAtImpl(StringBuilder builder, int index, char ch);

  protected abstract void setLengthImpl(StringBuilder builder, int newLength);

  protected abstract void trimToSizeImpl(StringBuilder builder);

  /**
   * getChars invokes this only after builder.getChars has already copied the characters into dst.
   */
  protected abstract void getCharsImpl(StringBuilder builder,
                                       int srcBegin, int srcEnd, char[] dst, int dstBegin);

  /**
   * The annotation names the hooked method in JVM internal form: the owner class with slashes, the
   * method name, the parameter descriptors and the return type. For example, Ljava/lang/Object; is
   * an Object parameter and Ljava/lang/StringBuilder; is the return type.
   */
  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_Object(StringBuilder builder, Object x) {
    // Converting first gives an Object argument the same String taint check that a direct
    // append(String) gets.
    String string = StringTrampoline.valueOf(x);
    return append_String(builder, string);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/Object;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_Object(StringBuilder builder, int offset, Object str) {
    // Same conversion as append_Object, then routed through insert_String's null guard and taint
    // check.
    String string = StringTrampoline.valueOf(str);
    return insert_String(builder, offset, string);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_String(StringBuilder builder, String x) {
    // The appended string and the builder are checked together. The plain append runs only when
    // neither side may be tainted.
    if (TaintTrampoline.isNotTainted(x, builder)) {
      return builder.append(x);
    }
    return impl.append_StringImpl(builder, x);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_StringBuilder(StringBuilder builder, StringBuilder x) {
    // A null x always takes the plain branch, where StringBuilder appends the text "null". The
    // taint check runs only for a non-null argument.
    if (x != null && !TaintTrampoline.isNotTainted(x, builder)) {
      return impl.append_StringBuilderImpl(builder, x);
    } else {
      return builder.append(x);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_StringBuffer(StringBuilder builder, StringBuffer sb) {
    // Same null rule as append_StringBuilder, except that here the builder is passed to the taint
    // check before the argument.
    if (sb != null && !TaintTrampoline.isNotTainted(builder, sb)) {
      return impl.append_StringBufferImpl(builder, sb);
    }
    return builder.append(sb);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_CharSequence(StringBuilder builder, CharSequence s) {
    if (s != null) {
      // The exact-class comparisons send the three JDK text types to routes that check the
      // argument's own taint. String, StringBuilder and StringBuffer are final, so == on the class
      // matches every instance of them.
      Class<?> clazz = s.getClass();
      if (String.class == clazz) {
        return append_String(builder, (String) s);
      }
      if (StringBuilder.class == clazz) {
        return append_StringBuilder(builder, (StringBuilder) s);
      }
      if (StringBuffer.class == clazz) {
        return append_StringBuffer(builder, (StringBuffer) s);
      }

      // for all other classes, can only taint
      // if the current StringBuilder could be tainted
      if (TaintTrampoline.isTainted(builder)) {
        return impl.append_CharSequenceImpl(builder, s);
      }
    }
    // Reached for a null s, which appends "null", and for any other CharSequence type when the
    // builder is not tainted. Example: a CharBuffer appended to an untainted builder lands here,
    // while the same CharBuffer on a tainted builder goes to impl.
    return builder.append(s);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
  public static StringBuilder append_CharSequence(StringBuilder builder, CharSequence s, int start, int end) {
    // Same dispatch as the one-argument overload. The start and end indexes are forwarded
    // unchanged to whichever route is chosen, so range checking is left to StringBuilder or to
    // impl.
    if (s != null) {
      Class<?> clazz = s.getClass();
      if (String.class == clazz) {
        return append_String(builder, (String) s, start, end);
      }
      if (StringBuilder.class == clazz) {
        return append_StringBuilder(builder, (StringBuilder) s, start, end);
      }
      if (StringBuffer.class == clazz) {
        return append_StringBuffer(builder, (StringBuffer) s, start, end);
      }
      // for all other classes, can only taint
      // if the current StringBuilder could be tainted
      if (TaintTrampoline.isTainted(builder)) {
        return impl.append_CharSequenceImpl(builder, s, start, end);
      }
    }
    // StringBuilder treats a null s as the four characters "null" before applying the range, so
    // start 0 and end 4 append "null".
    return builder.append(s, start, end);
  }


  /**
   * Has no hook annotation; the ranged append_CharSequence reaches it for String arguments. A null
   * str skips the taint check, and the plain append treats it as "null" before applying i1 and i2.
   */
  public static final StringBuilder append_String(StringBuilder builder, String str, int i1, int i2) {
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.append_StringImpl(builder, str, i1, i2);
    }
    return builder.append(str, i1, i2);
  }

  /**
   * Reached from the ranged append_CharSequence for StringBuilder arguments. The plain branch
   * appends characters start through end-1 of x, so start 2 and end 5 on "abcdef" append "cde".
   */
  public static final StringBuilder append_StringBuilder(StringBuilder builder, StringBuilder x, int start, int end) {
    if (x != null && !TaintTrampoline.isNotTainted(builder, x)) {
      return impl.append_StringBuilderImpl(builder, x, start, end);
    }
    return builder.append(x, start, end);
  }


  /**
   * Ranged StringBuffer counterpart. It uses the same null rule and lists the builder first in the
   * taint check.
   */
  public static final StringBuilder append_StringBuffer(StringBuilder builder, StringBuffer sb, int start, int end) {
    if (sb != null && !TaintTrampoline.isNotTainted(builder, sb)) {
      return impl.append_StringBufferImpl(builder, sb, start, end);
    }
    return builder.append(sb, start, end);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
  public static StringBuilder append_charArray(StringBuilder builder, char[] str) {
    // Arrays are tested with isMaybeTainted on the builder and the array together. The plain
    // append runs only when that test returns false.
    if (!TaintTrampoline.isMaybeTainted(builder, str)) {
      return builder.append(str);
    }
    return impl.append_charArrayImpl(builder, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
  public static StringBuilder append_charArray(StringBuilder builder, char[] str, int offset, int len) {
    // The offset and len are forwarded untouched. With offset 1 and len 3 on {'a','b','c','d'},
    // the plain branch appends "bcd".
    if (!TaintTrampoline.isMaybeTainted(builder, str)) {
      return builder.append(str, offset, len);
    }
    return impl.append_charArrayImpl(builder, str, offset, len);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
  public static StringBuilder append_boolean(StringBuilder builder, boolean b) {
    // A boolean argument has no object to inspect, so only the builder's state decides the route.
    // The same holds for every primitive append and insert below.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(b);
    }
    return impl.append_booleanImpl(builder, b);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
  public static StringBuilder append_char(StringBuilder builder, char c) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(c);
    }
    return impl.append_charImpl(builder, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
  public static StringBuilder append_int(StringBuilder builder, int i) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(i);
    }
    return impl.append_intImpl(builder, i);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
  public static StringBuilder append_long(StringBuilder builder, long lng) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(lng);
    }
    return impl.append_longImpl(builder, lng);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
  public static StringBuilder append_float(StringBuilder builder, float f) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(f);
    }
    return impl.append_floatImpl(builder, f);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
  public static StringBuilder append_double(StringBuilder builder, double d) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.append(d);
    }
    return impl.append_doubleImpl(builder, d);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
  public static StringBuilder appendCodePoint(StringBuilder builder, int codePoint) {
    // A code point outside the basic plane is stored as a surrogate pair. On the plain path, 0x41
    // adds one char and 0x1F600 adds two.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.appendCodePoint(codePoint);
    }
    return impl.appendCodePointImpl(builder, codePoint);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
  public static StringBuilder delete(StringBuilder builder, int start, int end) {
    // Only the builder is checked because no incoming value is involved. An untainted builder is
    // edited in place.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.delete(start, end);
    }
    return impl.deleteImpl(builder, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
  public static StringBuilder deleteCharAt(StringBuilder builder, int index) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.deleteCharAt(index);
    }
    return impl.deleteCharAtImpl(builder, index);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder replace_String(StringBuilder builder, int offset, int end, String str) {
    // A null str skips the taint check and goes straight to the plain replace. Otherwise both str
    // and the builder are checked. Example: offset 1 and end 3 on "abcd" with "X" gives "aXd".
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.replace_StringImpl(builder, offset, end, str);
    }
    return builder.replace(offset, end, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_charArray(StringBuilder builder, int offset, char[] str, int str_offset,
                                               int len) {
    // Uses the same isMaybeTainted test as the array appends. str_offset and len choose the slice
    // of str that is inserted at offset.
    if (!TaintTrampoline.isMaybeTainted(builder, str)) {
      return builder.insert(offset, str, str_offset, len);
    }
    return impl.insert_charArrayImpl(builder, offset, str, str_offset, len);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_String(StringBuilder builder, int offset, String str) {
    // Same routing as append_String, except that the null guard comes before the taint check.
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.insert_StringImpl(builder, offset, str);
    }
    return builder.insert(offset, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_charArray(StringBuilder builder, int offset, char[] str) {
    if (!TaintTrampoline.isMaybeTainted(builder, str)) {
      return builder.insert(offset, str);
    }
    return impl.insert_charArrayImpl(builder, offset, str);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_CharSequence(StringBuilder builder, int offset, CharSequence s) {
    // Dispatch mirrors append_CharSequence, with the offset forwarded to each specific insert
    // route.
    if (s != null) {
      Class<?> clazz = s.getClass();
      if (String.class == clazz) {
        return insert_String(builder, offset, (String) s);
      }
      if (StringBuilder.class == clazz) {
        return insert_StringBuilder(builder, offset, (StringBuilder) s);
      }
      if (StringBuffer.class == clazz) {
        return insert_StringBuffer(builder, offset, (StringBuffer) s);
      }

      // for all other classes, can only taint
      // if the current StringBuilder could be tainted
      if (TaintTrampoline.isTainted(builder)) {
        return impl.insert_CharSequenceImpl(builder, offset, s);
      }
    }
    // A null s inserts "null" at offset. Any other CharSequence type lands here only when the
    // builder is not tainted.
    return builder.insert(offset, s);
  }

  /**
   * Has no hook annotation; insert_CharSequence reaches it for StringBuilder arguments.
   */
  public static StringBuilder insert_StringBuilder(StringBuilder builder, int offset, StringBuilder str) {
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.insert_StringBuilderImpl(builder, offset, str);
    }

    return builder.insert(offset, str);
  }

  public static StringBuilder insert_StringBuffer(StringBuilder builder, int offset, StringBuffer sb) {
    if (sb != null && !TaintTrampoline.isNotTainted(builder, sb)) {
      return impl.insert_StringBufferImpl(builder, offset, sb);
    }
    return builder.insert(offset, sb);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_CharSequence(StringBuilder builder, int offset, CharSequence s, int start,
                                                  int end) {
    // Here start and end are positions within s, while offset is a position within builder.
    if (s != null) {
      Class<?> clazz = s.getClass();
      if (String.class == clazz) {
        return insert_String(builder, offset, (String) s, start, end);
      }
      if (StringBuilder.class == clazz) {
        return insert_StringBuilder(builder, offset, (StringBuilder) s, start, end);
      }
      if (StringBuffer.class == clazz) {
        return insert_StringBuffer(builder, offset, (StringBuffer) s, start, end);
      }
      // for all other classes, can only taint
      // if the current StringBuilder could be tainted
      if (TaintTrampoline.isTainted(builder)) {
        return impl.insert_CharSequenceImpl(builder, offset, s, start, end);
      }
    }
    return builder.insert(offset, s, start, end);
  }

  /**
   * builder.insert resolves to insert(int, CharSequence, int, int), so str_offset and str_len act
   * as start and end indexes within str. For example, 1 and 3 on "abcde" insert "bc". This matches
   * how insert_CharSequence passes its start and end.
   */
  public static StringBuilder insert_String(StringBuilder builder, int offset, String str, int str_offset,
                                            int str_len) {
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.insert_StringImpl(builder, offset, str, str_offset, str_len);
    }
    return builder.insert(offset, str, str_offset, str_len);
  }

  /**
   * Also resolves to the CharSequence start/end insert, so the last two values are indexes within
   * str.
   */
  public static StringBuilder insert_StringBuilder(StringBuilder builder, int offset, StringBuilder str,
                                                   int str_offset, int str_len) {
    if (str != null && !TaintTrampoline.isNotTainted(str, builder)) {
      return impl.insert_StringBuilderImpl(builder, offset, str, str_offset, str_len);
    }
    return builder.insert(offset, str, str_offset, str_len);
  }

  /**
   * StringBuffer variant of the same start/end insert, with the builder listed first in the taint
   * check.
   */
  public static StringBuilder insert_StringBuffer(StringBuilder builder, int offset, StringBuffer str,
                                                  int str_offset, int str_len) {
    if (str != null && !TaintTrampoline.isNotTainted(builder, str)) {
      return impl.insert_StringBufferImpl(builder, offset, str, str_offset, str_len);
    }
    return builder.insert(offset, str, str_offset, str_len);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_boolean(StringBuilder builder, int offset, boolean b) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, b);
    }
    return impl.insert_booleanImpl(builder, offset, b);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_char(StringBuilder builder, int offset, char c) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, c);
    }
    return impl.insert_charImpl(builder, offset, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_int(StringBuilder builder, int offset, int i) {
    // Example on "ab": offset 1 with i equal to 42 inserts "42" and gives "a42b".
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, i);
    }
    return impl.insert_intImpl(builder, offset, i);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_long(StringBuilder builder, int offset, long l) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, l);
    }
    return impl.insert_longImpl(builder, offset, l);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_float(StringBuilder builder, int offset, float f) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, f);
    }
    return impl.insert_floatImpl(builder, offset, f);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_double(StringBuilder builder, int offset, double d) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.insert(offset, d);
    }
    return impl.insert_doubleImpl(builder, offset, d);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
  public static StringBuilder reverse(StringBuilder builder) {
    // Reversal rearranges the builder's existing characters and adds none, so only the builder's
    // own taint is checked. StringBuilder.reverse keeps surrogate pairs in their original order.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.reverse();
    }
    return impl.reverseImpl(builder);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.toString()Ljava/lang/String;")
  public static String toString(StringBuilder builder) {
    // Produces the String the caller sees: the plain toString for an untainted builder, otherwise
    // whatever toStringImpl returns.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.toString();
    }
    return impl.toStringImpl(builder);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.substring(II)Ljava/lang/String;")
  public static String substring(StringBuilder builder, int start, int end) {
    // Example on "hello": start 1 and end 4 give "ell" on the plain path, and the impl path
    // receives the same indexes.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.substring(start, end);
    }
    return impl.substringImpl(builder, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
  public static CharSequence subSequence(StringBuilder builder, int start, int end) {
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.subSequence(start, end);
    }
    return impl.subSequenceImpl(builder, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.substring(I)Ljava/lang/String;")
  public static String substring(StringBuilder builder, int start) {
    // The one-argument form takes everything from start to the current end of the builder.
    if (TaintTrampoline.isNotTainted(builder)) {
      return builder.substring(start);
    }
    return impl.substringImpl(builder, start);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.setCharAt(IC)V")
  public static void setCharAt(StringBuilder builder, int index, char ch) {
    // The void routes return right after the plain call so that impl is not invoked as well.
    if (TaintTrampoline.isNotTainted(builder)) {
      builder.setCharAt(index, ch);
      return;
    }
    impl.setCharAtImpl(builder, index, ch);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.setLength(I)V")
  public static void setLength(StringBuilder builder, int newLength) {
    // On the plain path, growing pads with null characters and shrinking truncates.
    if (TaintTrampoline.isNotTainted(builder)) {
      builder.setLength(newLength);
      return;
    }
    impl.setLengthImpl(builder, newLength);

  }

  @InvokeHookFor(method = "java/lang/StringBuilder.trimToSize()V")
  public static void trimToSize(StringBuilder builder) {
    // trimToSize changes only capacity, not content, but tainted builders are still routed to
    // impl.
    if (TaintTrampoline.isNotTainted(builder)) {
      builder.trimToSize();
      return;
    }
    impl.trimToSizeImpl(builder);

  }


  /**
   * Matches the Appendable-returning bridge signature of StringBuilder.append. The builder is
   * returned typed as Appendable. The throws clause follows Appendable, although append_char
   * declares no exception.
   */
  @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_char(StringBuilder builder, char c) throws IOException {
    return append_char(builder, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence(StringBuilder builder, CharSequence csq, int start, int end)
          throws IOException {
    return append_CharSequence(builder, csq, start, end);
  }

  /**
   * Same bridge handling for the one-argument CharSequence form.
   */
  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence(StringBuilder builder, CharSequence csq)
          throws IOException {
    return append_CharSequence(builder, csq);
  }


  @InvokeHookFor(method = "java/lang/StringBuilder.getChars(II[CI)V")
  public static void getChars(StringBuilder builder,
                              int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    // The real copy always happens first, whatever the taint, so dst is already filled before impl
    // is consulted.
    builder.getChars(srcBegin, srcEnd, dst, dstBegin);
    // impl runs only when the header-tracing flag is on and isMaybeTainted reports the builder or
    // dst. With the flag off, this route behaves exactly like builder.getChars.
    if (TaintTrampoline.IS_USING_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(builder, dst)) {
      impl.getCharsImpl(builder, srcBegin, srcEnd, dst, dstBegin);
    }
  }


}
