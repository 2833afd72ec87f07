/*
 * Provides static replacements for java.lang.StringBuffer methods. The public static methods take
 * the receiver as their first argument, tar, and most are tagged with @InvokeHookFor and the JVM
 * descriptor of the method they stand in for. Each one first asks TaintTrampoline about tar and,
 * for object arguments, about the argument. When the check clears them it calls the real
 * StringBuffer method; otherwise it locks tar and forwards to the matching abstract *Impl method
 * on the single registered subclass instance. CharSequence and Object arguments are first narrowed
 * to String, StringBuilder or StringBuffer so they share those paths.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Subclasses supply the *Impl bodies. Each one receives exactly the arguments the hook was given,
 * and whatever it returns becomes the result of the replaced call, so a StringBuffer-returning
 * Impl is what callers chain on.
 */
public abstract class StringBufferTrampoline extends BootstrapTrampoline {

	/**
	 * The singleton instance
	 */
	private static StringBufferTrampoline impl;
	
	/**
	 * Registers the first created instance as the singleton
	 */	
	protected StringBufferTrampoline() {
		// Sets the singleton
		if (impl == null) {
			// Only the first constructed instance is stored. Later subclass instances still
			// construct normally, but impl stays unchanged, so the hooks keep routing to the first
			// one.
			impl = this;
		}
	}

	/**
	 * Returns the singleton instance
	 */
	protected final StringBufferTrampoline getImpl() {
		// Returns the shared static instance, not this. On any instance other than the first, the
		// two differ.
		return impl;
	}

	/************************************************************************************************************
	 * 
	 *                              INSTANCES METHODS
	 * 
	 ************************************************************************************************************/
	
	/**
	 * @see java.lang.StringBuffer#append(java.lang.String)
	 */
	protected abstract StringBuffer append_StringImpl(StringBuffer tar, String s) ;

	/**
	 * @see java.lang.StringBuffer#append(java.lang.StringBuilder)
	 */
	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer tar, StringBuilder s) ;
	
	/**
	 * @see java.lang.StringBuffer#append(java.lang.StringBuffer)
	 */
	protected abstract StringBuffer append_StringBufferImpl(StringBuffer tar, StringBuffer s);

	/**
	 * @see java.lang.StringBuffer#append(CharSequence)
	 */
	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer tar, CharSequence s);

	/**
	 * @see java.lang.StringBuffer#append(CharSequence, int, int)
	 */
	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer tar, CharSequence s, int start, int end);

	/**
	 * @see java.lang.StringBuffer#append(String, int, int)
	 */
	protected abstract StringBuffer append_StringImpl(StringBuffer tar, String s, int start, int end);

	/**
	 * @see java.lang.StringBuffer#append(StringBuilder, int, int)
	 */
	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer tar, StringBuilder s, int start, int end);

	/**
	 * @see java.lang.StringBuffer#append(StringBuffer, int, int)
	 */
	protected abstract StringBuffer append_StringBufferImpl(StringBuffer tar, StringBuffer s, int start, int end);

	/**
	 * @see java.lang.StringBuffer#append(char[])
	 */
	protected abstract StringBuffer append_charArrayImpl(StringBuffer tar, char c[]);

	/**
	 * @see java.lang.StringBuffer#append(char[], int, int)
	 */
	protected abstract StringBuffer append_charArrayImpl(StringBuffer tar, char c[], int off, int len);

	/**
	 * @see java.lang.StringBuffer#append(boolean)
	 */
	protected abstract StringBuffer append_booleanImpl(StringBuffer tar, boolean b);

	/**
	 * @see java.lang.StringBuffer#append(char)
	 */
	protected abstract StringBuffer append_charImpl(StringBuffer tar, char c);

	/**
	 * @see java.lang.StringBuffer#append(int)
	 */
	protected abstract StringBuffer append_intImpl(StringBuffer tar, int i);

	/**
	 * @see java.lang.StringBuffer#append(long)
	 */
	protected abstract StringBuffer append_longImpl(StringBuffer tar, long l);

	/**
	 * @see java.lang.StringBuffer#append(float)
	 */
	protected abstract StringBuffer append_floatImpl(StringBuffer tar, float f);

	/**
	 * @see java.lang.StringBuffer#append(double)
	 */
	protected abstract StringBuffer append_doubleImpl(StringBuffer tar, double d);
	
	/**
	 * @see java.lang.StringBuffer#appendCodePoint(int)
	 */
	protected abstract StringBuffer appendCodePointImpl(StringBuffer tar, int codePoint);

	/**
	 * @see java.lang.StringBuffer#delete(int, int)
	 */
	protected abstract StringBuffer deleteImpl(StringBuffer tar, int start, int end);

	/**
	 * @see java.lang.StringBuffer#deleteCharAt(int)
	 */
	protected abstract StringBuffer deleteCharAtImpl(StringBuffer tar, int index);

	/**
	 * @see java.lang.StringBuffer#replace(int, int, String)
	 */
	protected abstract StringBuffer replace_StringImpl(StringBuffer tar, final int start,final int end, String str);

	/**
	 * @see java.lang.StringBuffer#insert(int, char[], int, int)
	 */
	protected abstract StringBuffer insert_charArrayImpl(StringBuffer tar, final int index, char[] str,
			final int offset, final int len);

	/**
	 * @see java.lang.StringBuffer#insert(int, String)
	 */
	protected abstract StringBuffer insert_StringImpl(StringBuffer tar, final int dstOffset, String s);

	/**
	 * @see java.lang.StringBuffer#insert(int, char[])
	 */
	protected abstract StringBuffer insert_charArrayImpl(StringBuffer tar, final int index, char[] str);

	/**
	 * @see java.lang.StringBuffer#insert(int, CharSequence)
	 */
	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer tar, final int dstOffset, CharSequence s);

	/**
	 * @see java.lang.StringBuffer#insert(int, StringBuilder)
	 */
	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer tar, final int dstOffset, StringBuilder s);

	/**
	 * @see java.lang.StringBuffer#insert(int, StringBuffer)
	 */
	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer tar, final int dstOffset, StringBuffer s);

	/**
	 * @see java.lang.StringBuffer#insert(int, CharSequence, int, int)
	 */
	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer tar, final int dstOffset, CharSequence s,
			final int start, final int end);

	/**
	 * @see java.lang.StringBuffer#insert(int, String, int, int)
	 */
	protected abstract StringBuffer insert_StringImpl(StringBuffer tar, final int dstOffset, String s, final int start,
			final int end);

	/**
	 * @see java.lang.StringBuffer#insert(int, StringBuilder, int, int)
	 */
	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer tar, final int dstOffset, StringBuilder s,
			final int start, final int end);

	/**
	 * @see java.lang.StringBuffer#insert(int, StringBuffer, int, int)
	 */
	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer tar, final int dstOffset, StringBuffer s,
			final int start, final int end);

	/**
	 * @see java.lang.StringBuffer#insert(int, boolean)
	 */
	protected abstract StringBuffer insert_booleanImpl(StringBuffer tar, final int index, boolean b);

	/**
	 * @see java.lang.StringBuffer#insert(int, char)
	 */
	protected abstract StringBuffer insert_charImpl(StringBuffer tar, final int index, char c);

	/**
	 * @see java.lang.StringBuffer#insert(int, int)
	 */
	protected abstract StringBuffer insert_intImpl(StringBuffer tar, final int index, int i);

	/**
	 * @see java.lang.StringBuffer#insert(int, long)
	 */
	protected abstract StringBuffer insert_longImpl(StringBuffer tar, final int index, long l);

	/**
	 * @see java.lang.StringBuffer#insert(int, float)
	 */
	protected abstract StringBuffer insert_floatImpl(StringBuffer tar, final int index, float f);

	/**
	 * @see java.lang.StringBuffer#insert(int, double)
	 */
	protected abstract StringBuffer insert_doubleImpl(StringBuffer tar, final int index, double d);
	
	/**
	 * @see java.lang.StringBuffer#reverse()
	 */
	protected abstract StringBuffer reverseImpl(StringBuffer tar) ;

	/**
	 * @see java.lang.StringBuffer#toString()
	 */
	protected abstract String toStringImpl(StringBuffer tar);

	/**
	 * @see java.lang.StringBuffer#substring(int, int)
	 */
	protected abstract String substringImpl(StringBuffer tar, int start, int end) ;

	/**
	 * @see java.lang.StringBuffer#subSequence(int, int)
	 */
	protected abstract CharSequence subSequenceImpl(StringBuffer tar, int start, int end) ;

	/**
	 * @see java.lang.StringBuffer#substring(int)
	 */
	protected abstract String substringImpl(final StringBuffer tar, int start);

	/**
	 * @see java.lang.StringBuffer#setCharAt(int, char)
	 */
	protected abstract void setCharAtImpl(StringBuffer tar, final int index, final char ch);

	/**
	 * @see java.lang.StringBuffer#setLength(int)
	 */
	protected abstract void setLengthImpl(StringBuffer tar, final int newLength);

	/**
	 * @see java.lang.StringBuffer#trimToSize()
	 */
	protected abstract void trimToSizeImpl(StringBuffer tar);

	/**
	 * @see java.lang.StringBuffer#getChars(int, int, char[], int)
	 */
	protected abstract void getCharsImpl(StringBuffer tar, int srcBegin, int srcEnd, char dst[],int dstBegin);

	/************************************************************************************************************
	 * 
	 *                              HOOKS
	 * 
	 ************************************************************************************************************/

	/**
	 * @see StringBuffer#append(Object)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_Object(StringBuffer tar, Object arg) {
		// Converts the argument through StringTrampoline.valueOf and reuses the String hook, so an
		// Object argument takes the same check and the same append_StringImpl path as a String.
		// The converted value, not arg, is what the check sees.
		return append_String(tar, StringTrampoline.valueOf(arg));		
	}
	
	/**
	 * @see StringBuffer#insert(int, Object)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(ILjava/lang/Object;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_Object(StringBuffer tar, int offset, Object argo) {
		// Same conversion as append_Object, then handed to the two-argument insert_String, so
		// offset is checked and applied there or by the JDK call.
		return insert_String(tar,offset,StringTrampoline.valueOf(argo));
	}

	/**
	 * @see StringBuffer#append(String)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_String(StringBuffer tar, String s) {
		// When the check clears both s and tar, the real method runs and returns tar itself, as
		// StringBuffer.append does.
		if(TaintTrampoline.isNotTainted(s, tar))
			return tar.append(s);
		// StringBuffer's own public methods synchronize on the instance. Holding tar's monitor
		// therefore keeps other threads' calls on tar from interleaving with the Impl while it
		// reads and changes the content; every forwarding branch below locks the same way.
		synchronized (tar) {
			// impl must already be set by a subclass constructor. If none has run, this
			// dereference throws NullPointerException; the same holds for every impl call in this
			// class.
			return impl.append_StringImpl(tar, s);
		}
	}
	
	/**
	 * @see StringBuffer#append(StringBuilder)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_StringBuilder(StringBuffer tar, StringBuilder s) {
		// A null builder skips the check altogether and goes to the JDK call, so its null handling
		// applies.
		if(s == null || TaintTrampoline.isNotTainted(s, tar))
			return tar.append(s);
		synchronized (tar) {
			return impl.append_StringBuilderImpl(tar, s);
		}
	}
	
	/**
	 * @see StringBuffer#append(StringBuffer)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_StringBuffer(StringBuffer tar, StringBuffer s) {
		// Here tar is passed first and the source second, the reverse of the String and
		// StringBuilder hooks. Every hook in this class with a StringBuffer source uses this
		// order.
		if(s == null || TaintTrampoline.isNotTainted(tar,s))
			return tar.append(s);
		synchronized (tar) {
			return impl.append_StringBufferImpl(tar, s);
		}
	}

	/**
	 * @see StringBuffer#append(CharSequence)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer tar, CharSequence s) {
		// Dispatch compares exact classes. String, StringBuilder and StringBuffer are final, so
		// this is equivalent to an instanceof test for those three.
		if(s != null) {
			Class c = s.getClass();
			if (String.class==c)
				return append_String(tar, (String)s);
			if (StringBuilder.class==c)
				return append_StringBuilder(tar, (StringBuilder)s);
			if (StringBuffer.class==c)
				return append_StringBuffer(tar, (StringBuffer)s);
			// Any other CharSequence, such as a java.nio.CharBuffer, has only tar checked. If
			// isTainted(tar) holds, the Impl handles it under tar's lock; otherwise control drops
			// to the plain append below.
			if (TaintTrampoline.isTainted(tar)) {
				synchronized (tar) {
					return impl.append_CharSequenceImpl(tar, s);
				}
			}
		}
		// Reached for a null s, or for an unmatched type when isTainted(tar) is false. A null s
		// therefore bypasses every TaintTrampoline check.
		return tar.append(s);
	}
	
	/**
	 * @see StringBuffer#append(CharSequence, int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer tar, CharSequence s, int start, int end) {
		// Indexes are forwarded unchanged, so range errors surface in the JDK call or the Impl.
		// Example: append_CharSequence(tar, "hello", 1, 3) matches String and calls
		// append_String(tar, "hello", 1, 3); if cleared, the JDK append adds the characters at
		// indexes 1 and 2, "el".
		if(s != null) {
			Class c = s.getClass();
			if (String.class==c)
				return append_String(tar, (String)s, start, end);
			if (StringBuilder.class==c)
				return append_StringBuilder(tar, (StringBuilder)s, start, end);
			if (StringBuffer.class==c)
				return append_StringBuffer(tar, (StringBuffer)s, start, end);
			if (TaintTrampoline.isTainted(tar)) {
				synchronized (tar) {
					return impl.append_CharSequenceImpl(tar, s, start, end);
				}
			}
		}
		return tar.append(s, start, end);
	}

	/**
	 * @see StringBuffer#append(String, int, int)
	 */
	public final static StringBuffer append_String(final StringBuffer sb, String str, final int start, final int end) {
		// This ranged overload has no @InvokeHookFor; in this class it is reached from the ranged
		// CharSequence dispatcher. start and end index into str, and end is exclusive.
		if(str == null || TaintTrampoline.isNotTainted(str, sb)){ 
			return sb.append(str,start,end);
		}
		synchronized (sb) {
			return impl.append_StringImpl(sb, str, start,end);
		}
	}
	
	/**
	 * @see StringBuffer#append(StringBuilder, int, int)
	 */
	public final static StringBuffer append_StringBuilder(final StringBuffer sb, StringBuilder str, final int start, final int end) {
		// Same shape as the ranged String overload, reached from the ranged append_CharSequence
		// when the runtime class is StringBuilder.
		if(str == null || TaintTrampoline.isNotTainted(str, sb)){ 
			return sb.append(str,start,end);
		}
		synchronized (sb) {
			return impl.append_StringBuilderImpl(sb, str, start,end);
		}
	}

	/**
	 * @see StringBuffer#append(StringBuffer, int, int)
	 */
	public final static StringBuffer append_StringBuffer(final StringBuffer sb, StringBuffer str, final int start, final int end) {
		// The check takes (sb, str), keeping the target-first order used for every StringBuffer
		// source.
		if(str == null || TaintTrampoline.isNotTainted(sb, str)){ 
			return sb.append(str,start,end);
		}
		synchronized (sb) {
			return impl.append_StringBufferImpl(sb, str, start,end);
		}
	}
	
	/**
	 * @see StringBuffer#append(char[])
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer tar, char[] str){
		// For char arrays the test is positive: a true isMaybeTainted(tar, str) sends the call to
		// the Impl, and only a false result reaches the plain append.
		if(TaintTrampoline.isMaybeTainted(tar, str)) {	
			synchronized (tar) {
				return impl.append_charArrayImpl(tar, str);
			}
		}
		return tar.append(str);
	}
	
	/**
	 * @see StringBuffer#append(char[], int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer tar, char[] str, int off, int len){
		// off and len are measured within str. For example, off=2 and len=3 append str[2], str[3]
		// and str[4].
		if(TaintTrampoline.isMaybeTainted(tar, str)) {	
			synchronized (tar) {
				return impl.append_charArrayImpl(tar, str,off,len);
			}
		}
		return tar.append(str,off,len);
	}
	
	/**
	 * @see StringBuffer#append(boolean)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
	public static StringBuffer append_boolean(StringBuffer tar, boolean b){
		// Only tar is passed to the check because the argument is a primitive. Every
		// primitive-valued append and insert hook below follows this same shape.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(b);
		synchronized (tar) {
			return impl.append_booleanImpl(tar, b);
		}
	}
	
	/**
	 * @see StringBuffer#append(char)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_char(StringBuffer tar, char c){
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(c);
		synchronized (tar) {
			return impl.append_charImpl(tar, c);
		}
	}
	
	/**
	 * @see StringBuffer#append(int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
	public static StringBuffer append_int(StringBuffer tar, int i){
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(i);
		synchronized (tar) {
			return impl.append_intImpl(tar, i);
		}
	}
	
	/**
	 * @see StringBuffer#append(long)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
	public static StringBuffer append_long(StringBuffer tar, long l){
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(l);
		synchronized (tar) {
			return impl.append_longImpl(tar, l);
		}
	}

	/**
	 * @see StringBuffer#append(float)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
	public static StringBuffer append_float(StringBuffer tar, float f){
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(f);
		synchronized (tar) {
			return impl.append_floatImpl(tar, f);
		}
	}
	
	/**
	 * @see StringBuffer#append(double)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
	public static StringBuffer append_double(StringBuffer tar, double d){
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.append(d);
		synchronized (tar) {
			return impl.append_doubleImpl(tar, d);
		}
	}

	/**
	 * @see StringBuffer#appendCodePoint(int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
	public static StringBuffer appendCodePoint(StringBuffer tar, int codePoint){
		// In the JDK call, a code point above 0xFFFF such as 0x1F600 adds two chars, a surrogate
		// pair, while one at or below 0xFFFF adds a single char.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.appendCodePoint(codePoint);
		synchronized (tar) {
			return impl.appendCodePointImpl(tar, codePoint);
		}
	}

	/**
	 * @see StringBuffer#delete(int,int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
	public static StringBuffer delete(StringBuffer tar, int start, int end) {
		// Removal hooks check only tar. With start=2 and end=5, the JDK call removes indexes 2, 3
		// and 4; an end past length() is clamped to length() by StringBuffer.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.delete(start, end);
		synchronized (tar) {
			return impl.deleteImpl(tar, start, end);
		}
	}
	
	/**
	 * @see StringBuffer#deleteCharAt(int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
	public static StringBuffer deleteCharAt(StringBuffer tar, int index) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.deleteCharAt(index);
		synchronized (tar) {
			return impl.deleteCharAtImpl(tar, index);
		}
	}

	/**
	 * @see StringBuffer#replace(int, int, String)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer replace_String(StringBuffer tar, final int start,final int end, String str) {
		// A null str skips the check, leaving the JDK call to deal with it.
		if(str == null || TaintTrampoline.isNotTainted(str, tar))	
			return tar.replace(start,end,str);
		synchronized (tar) {
			return impl.replace_StringImpl(tar, start, end, str);
		}
	}

	/**
	 * @see StringBuffer#insert(int, char[], int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer tar, final int index, char[] str, final int offset, final int len) {
		// Uses the same isMaybeTainted test as the char-array appends, negated here so the plain
		// path comes first. index is a position in tar, while offset and len select from str.
		if(!TaintTrampoline.isMaybeTainted(tar, str))	
			return tar.insert(index,str,offset,len);
		synchronized (tar) {
			return impl.insert_charArrayImpl(tar, index, str, offset, len);
		}
	}

	/**
	 * @see StringBuffer#insert(int, String)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_String(StringBuffer tar, final int dstOffset, String s) {
		// A null s goes straight to the JDK insert, which handles null itself.
		if(s == null || TaintTrampoline.isNotTainted(s, tar))	
			return tar.insert(dstOffset,s);
		synchronized (tar) {
			return impl.insert_StringImpl(tar, dstOffset, s);
		}
	}

	/**
	 * @see StringBuffer#insert(int, char[])
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer tar, final int index, char[] str) {
		if(!TaintTrampoline.isMaybeTainted(tar, str))	
			return tar.insert(index,str);
		synchronized (tar) {
			return impl.insert_charArrayImpl(tar, index, str);
		}
	}

	/**
	 * @see StringBuffer#insert(int, CharSequence)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer tar, final int dstOffset, CharSequence s) {
		// Mirrors the append dispatcher: the three final string types go to their own insert
		// hooks, and any other type reaches the Impl only when isTainted(tar) holds.
		if(s != null) {
			Class c = s.getClass();
			if (String.class==c)
				return insert_String(tar,dstOffset, (String)s);
			if (StringBuilder.class==c)
				return insert_StringBuilder(tar,dstOffset, (StringBuilder)s);
			if (StringBuffer.class==c)
				return insert_StringBuffer(tar,dstOffset, (StringBuffer)s);
			if (TaintTrampoline.isTainted(tar)) {
				synchronized (tar) {
					return impl.insert_CharSequenceImpl(tar, dstOffset, s);
				}
			}
		}
		return tar.insert(dstOffset,s);
	}
	
	/**
	 * @see StringBuffer#insert(int, StringBuilder)
	 */
	public static StringBuffer insert_StringBuilder(StringBuffer tar, final int dstOffset, StringBuilder s) {
		// Has no @InvokeHookFor; within this class it is reached from insert_CharSequence when the
		// runtime class is StringBuilder.
		if(s == null || TaintTrampoline.isNotTainted(s, tar))	
			return tar.insert(dstOffset,s);
		synchronized (tar) {
			return impl.insert_StringBuilderImpl(tar, dstOffset, s);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, StringBuffer)
	 */
	public static StringBuffer insert_StringBuffer(StringBuffer tar, final int dstOffset, StringBuffer s) {
		// The check again takes the target first for a StringBuffer source.
		if(s == null || TaintTrampoline.isNotTainted(tar, s))	
			return tar.insert(dstOffset,s);
		synchronized (tar) {
			return impl.insert_StringBufferImpl(tar, dstOffset, s);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, CharSequence, int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer tar, final int dstOffset, CharSequence s,final int start, final int end) {
		// start and end select from s and are passed unchanged to whichever typed hook matches.
		if(s != null) {
			Class c = s.getClass();
			if (String.class==c)
				return insert_String(tar,dstOffset, (String)s, start, end);
			if (StringBuilder.class==c)
				return insert_StringBuilder(tar,dstOffset, (StringBuilder)s, start, end);
			if (StringBuffer.class==c)
				return insert_StringBuffer(tar,dstOffset, (StringBuffer)s, start, end);
			if (TaintTrampoline.isTainted(tar)) {
				synchronized (tar) {
					return impl.insert_CharSequenceImpl(tar, dstOffset, s, start, end);
				}
			}
		}
		return tar.insert(dstOffset,s,start,end);
	}
	
	/**
	 * @see StringBuffer#insert(int, String, int, int)
	 */
	public static StringBuffer insert_String(StringBuffer tar, final int dstOffset, String s,final int start, final int end) {
		// dstOffset is a position in tar; start and end select from s, with end exclusive. For
		// example, with tar holding "ab", dstOffset=1, s="xyz", start=0 and end=2, the JDK call
		// yields "axyb".
		if(s == null || TaintTrampoline.isNotTainted(s, tar))	
			return tar.insert(dstOffset,s,start,end);
		synchronized (tar) {
			return impl.insert_StringImpl(tar, dstOffset, s, start, end);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, StringBuilder, int, int)
	 */
	public static StringBuffer insert_StringBuilder(StringBuffer tar, final int dstOffset, StringBuilder s,final int start, final int end) {
		if(s == null || TaintTrampoline.isNotTainted(s, tar))	
			return tar.insert(dstOffset,s,start,end);
		synchronized (tar) {
			return impl.insert_StringBuilderImpl(tar, dstOffset, s, start, end);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, StringBuffer, int, int)
	 */
	public static StringBuffer insert_StringBuffer(StringBuffer tar, final int dstOffset, StringBuffer s,final int start, final int end) {
		if(s == null || TaintTrampoline.isNotTainted(tar, s))	
			return tar.insert(dstOffset,s,start,end);
		synchronized (tar) {
			return impl.insert_StringBufferImpl(tar, dstOffset, s, start, end);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, boolean)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_boolean(StringBuffer tar, final int index, boolean b) {
		// Primitive inserts check only tar, like the primitive appends.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,b);
		synchronized (tar) {
			return impl.insert_booleanImpl(tar, index, b);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, char)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_char(StringBuffer tar, final int index, char c) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,c);
		synchronized (tar) {
			return impl.insert_charImpl(tar, index, c);
		}
	}

	/**
	 * @see StringBuffer#insert(int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_int(StringBuffer tar, final int index, int i) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,i);
		synchronized (tar) {
			return impl.insert_intImpl(tar, index, i);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, long)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_long(StringBuffer tar, final int index, long l) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,l);
		synchronized (tar) {
			return impl.insert_longImpl(tar, index, l);
		}
	}

	/**
	 * @see StringBuffer#insert(int, float)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_float(StringBuffer tar, final int index, float f) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,f);
		synchronized (tar) {
			return impl.insert_floatImpl(tar, index, f);
		}
	}
	
	/**
	 * @see StringBuffer#insert(int, double)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_double(StringBuffer tar, final int index, double d) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.insert(index,d);
		synchronized (tar) {
			return impl.insert_doubleImpl(tar, index, d);
		}
	}

	/**
	 * @see StringBuffer#reverse()
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
	public static StringBuffer reverse(StringBuffer tar) {
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.reverse();
		synchronized (tar) {
			return impl.reverseImpl(tar);
		}
	}
	
	/**
	 * @see StringBuffer#toString()
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.toString()Ljava/lang/String;")
	public static String toString(StringBuffer tar) {
		// Returns a String rather than tar, so when tar is not cleared the Impl decides which
		// String is produced.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.toString();
		synchronized (tar) {
			return impl.toStringImpl(tar);
		}
	}
	
	/**
	 * @see StringBuffer#substring(int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.substring(II)Ljava/lang/String;")
	public static String substring(StringBuffer tar, int start, int end)
	{
		// The result is a new String; tar itself is not changed on either path.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.substring(start, end);
		synchronized (tar) {
			return impl.substringImpl(tar, start, end);
		}
	}

	/**
	 * @see StringBuffer#subSequence(int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(StringBuffer tar, int start, int end)
	{
		// Kept separate from substring so that the Impl can return its own CharSequence rather
		// than a String.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.subSequence(start, end);
		synchronized (tar) {
			return impl.subSequenceImpl(tar, start, end);
		}
	}

	/**
	 * @see StringBuffer#substring(int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.substring(I)Ljava/lang/String;")
	public static String substring(final StringBuffer tar, int start)
	{
		// In the JDK this equals substring(start, length()), but the hook forwards to its own
		// one-argument Impl instead of reusing the two-argument hook.
		if(TaintTrampoline.isNotTainted(tar))	
			return tar.substring(start);
		synchronized (tar) {
			return impl.substringImpl(tar, start);
		}
	}

	/**
	 * @see StringBuffer#setCharAt(int, char)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.setCharAt(IC)V")
	public static void setCharAt(StringBuffer tar, final int index, final char ch) {
		// Void hooks use if/else because there is no value to return; the else branch is the whole
		// synchronized block.
		if(TaintTrampoline.isNotTainted(tar))	
			tar.setCharAt(index, ch);
		else synchronized (tar) {
			impl.setCharAtImpl(tar, index, ch);
		}
	}

	/**
	 * @see StringBuffer#setLength(int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.setLength(I)V")
	public static void setLength(StringBuffer tar, final int newLength) {
		if(TaintTrampoline.isNotTainted(tar))	
			tar.setLength(newLength);
		else synchronized (tar) {
			impl.setLengthImpl(tar, newLength);
		}
	}

	/**
	 * @see StringBuffer#trimToSize()
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.trimToSize()V")
	public static void trimToSize(StringBuffer tar) {
		// Only capacity is affected by the JDK call; content and length stay the same.
		if(TaintTrampoline.isNotTainted(tar))	
			tar.trimToSize();
		else synchronized (tar) {
			impl.trimToSizeImpl(tar);
		}
	}
	
	/**
	 * @see Appendable#append(char)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(C)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_char(StringBuffer tar, char c) throws IOException {
		// The Appendable descriptor differs from the StringBuffer one only in return type. The
		// StringBuffer result widens to Appendable, and IOException is declared to match
		// Appendable's signature, though none of the methods called here declares it.
		return append_char(tar,c);
	}
	
	/**
	 * @see Appendable#append(CharSequence, int, int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuffer tar, CharSequence csq, int start, int end) throws IOException {
		// Shares the ranged append_CharSequence dispatch, so type narrowing and checks are
		// identical to a StringBuffer-typed call.
		return append_CharSequence(tar,csq,start,end);
	}
	
	/**
	 * @see Appendable#append(CharSequence)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuffer tar, CharSequence csq) throws IOException {
		// Shares the single-argument append_CharSequence dispatch, including its handling of a
		// null csq.
		return append_CharSequence(tar,csq);
	}
	
	/**
	 * @see StringBuffer#getChars(int, int, char[], int)
	 */
	@InvokeHookFor(method="java/lang/StringBuffer.getChars(II[CI)V")
	public static void getChars(StringBuffer tar, int srcBegin,int  srcEnd,char  dst[], int  dstBegin) {
		// The JDK copy into dst always runs first, so the Impl sees dst already filled. If
		// getChars throws on bad indexes, the Impl is never reached.
		tar.getChars(srcBegin, srcEnd, dst, dstBegin);
		// Both the IS_USING_OBJECT_HEADER_TRACING flag and isMaybeTainted(tar, dst) must hold. The
		// flag is tested first, so when it is false the second check is skipped by short-circuit
		// evaluation.
		if(TaintTrampoline.IS_USING_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(tar,dst)){
			// Receives the same indexes as the copy above. For srcBegin=1, srcEnd=4 and
			// dstBegin=0, those are the chars now in dst[0] through dst[2].
			impl.getCharsImpl(tar,srcBegin,srcEnd,dst,dstBegin);
		}
	}
	
}
