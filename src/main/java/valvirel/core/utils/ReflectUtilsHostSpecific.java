/*
 * Returns the class at a given call-stack depth, counting reflection frames, or null past the end.
 */
package valvirel.core.utils;

import java.util.Set;

public final class ReflectUtilsHostSpecific {

	public static Class getCallerClass(int depth) {
		// Adding one skips this method's own frame.
		int adjustedDepth = depth + 1;
		return
			StackWalker.getInstance(
				Set.of(
					StackWalker.Option.RETAIN_CLASS_REFERENCE,
					StackWalker.Option.SHOW_REFLECT_FRAMES
				)
			)
			.walk(
				s -> (Class) s
					.map(StackWalker.StackFrame::getDeclaringClass)
					.skip(adjustedDepth)
					.findFirst()
					.orElse(null)
			);
	}

}
