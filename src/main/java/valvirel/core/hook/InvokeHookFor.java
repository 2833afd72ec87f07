package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method that replaces every call to the target method(s).
 * Read by reflection from the trampoline classes, so it is kept at runtime; it references JDK
 * types only, as the bootstrap loader loads it with the trampolines.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {
	/**
	 * Target method as "owner/Class.name(descriptor)".
	 */
	String method();

	/**
	 * Further target methods, in the same form, served by the same hook.
	 */
	String[] methods() default {};

	/**
	 * Whether calls made from inside the target class itself are replaced too.
	 */
	boolean appliesToSelf() default false;

	/**
	 * Operating systems the hook is limited to; empty means every system.
	 */
	String[] os() default {};

	/**
	 * Java runtimes the hook is limited to (e.g. "ANY_7_PLUS"); empty means every runtime.
	 */
	String[] jre() default {};
}
