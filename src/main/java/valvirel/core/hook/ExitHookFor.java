package valvirel.core.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method that runs on exit from the target method, with its result.
 * Read by reflection from the trampoline classes, so it is kept at runtime; it references JDK
 * types only, as the bootstrap loader loads it with the trampolines.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExitHookFor {
	/**
	 * Target method as "owner/Class.name(descriptor)".
	 */
	String method();

	/**
	 * Whether subclasses that inherit the target method without declaring it get an
	 * overriding method that runs the hook too.
	 */
	boolean override() default false;

	/**
	 * Operating systems the hook is limited to; empty means every system.
	 */
	String[] os() default {};

	/**
	 * Java runtimes the hook is limited to (e.g. "ANY_7_PLUS"); empty means every runtime.
	 */
	String[] jre() default {};
}
