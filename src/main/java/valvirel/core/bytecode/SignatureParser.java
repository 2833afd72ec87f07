/*
 * Splits a method signature of the form owner.name(descriptor) at its first dot and first opening
 * bracket: "a/B.run(I)V" gives class "a/B", name "run" and descriptor "(I)V".
 */
package valvirel.core.bytecode;

public class SignatureParser {
	
	public static String getClassName(final String signature) {
		int dot = signature.indexOf('.');
		if (dot >= 0) {
			return signature.substring(0, dot);
		} else {
			return signature;
		}
	}
	
	public static String getMethodName(final String signature) {
		int dot = signature.indexOf('.');
		// With no dot, the name starts at index 0, so "run(I)V" yields "run".
		int start = dot < 0 ? 0 : dot + 1;
		int bracket = signature.indexOf('(', start);
		if (bracket >= 0) {
			return signature.substring(start, bracket);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public static String getMethodDescriptor(final String signature) {
		int bracket = signature.indexOf('(');
		if (bracket >= 0) {
			return signature.substring(bracket, signature.length());
		} else {
			throw new IllegalArgumentException();
		}
	}
	
}
