package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method hooked into the calls of the target method made by callers
 * other than the rejected ones.
 * Read by reflection from the trampoline classes, so it is kept at runtime; it references JDK
 * types only, as the bootstrap loader loads it with the trampolines.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallerHookFor {
	/**
	 * Target method as "owner/Class.name(descriptor)".
	 */
	String method();

	/**
	 * Name prefixes, dotted or slashed, of caller classes the hook does not apply to.
	 */
	String[] reject() default {};

	/**
	 * Operating systems the hook is limited to; empty means every system.
	 */
	String[] os() default {};

	/**
	 * Java runtimes the hook is limited to (e.g. "ANY_7_PLUS"); empty means every runtime.
	 */
	String[] jre() default {};
}
