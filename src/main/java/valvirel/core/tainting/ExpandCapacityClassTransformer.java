/*
 * A ClassFileTransformer that rewrites the bytecode of classes accepted by the given ClassMatcher.
 * The bytes are passed through ASM, from ClassReader through OpenJDKClassVisitor into ClassWriter.
 * It returns null for unmatched classes and when rewriting throws, and under the
 * java.lang.instrument contract null leaves the class bytes unchanged. Failures are reported to
 * the tainting self-test.
 */
package valvirel.core.tainting;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.tainting.asm.OpenJDKClassVisitor;
import valvirel.core.utils.ClassMatcher;

final class ExpandCapacityClassTransformer implements ClassFileTransformer {

	private final ClassMatcher taintedClasses;

	ExpandCapacityClassTransformer(ClassMatcher trampolineImpl) {
		this.taintedClasses = trampolineImpl;
	}
	
	@Override
	public byte[] transform(
			ClassLoader loader,
			String slashName,
			Class<?> clazz,
			ProtectionDomain pd,
			byte[] code) {
		// only classes matched for tainting are rewritten; all others stay unchanged
		if(this.taintedClasses.contains(clazz)) {
			try {
				return transform(clazz, code);
			} catch (Throwable failed) {
				// critical for tainting
				BuiltInSelfTest.TAINTING.failIfEnabled(failed);
			}
		}
		// Null tells the instrumentation framework to keep the class bytes as they are.
		return null;
	}
	
	byte[] transform(final Class<?> clazz, byte[] code) throws Exception {
		final ClassReader reader = new ClassReader(code);
		// Giving the reader to the writer lets ASM copy unchanged parts directly. Flags 0 means
		// frames and maximum stack sizes are not recomputed, so the visitor's output must keep
		// them valid.
		final ClassWriter writer = new ClassWriter(reader, 0);
		// Parses the original class bytes separately so the visitor can consult them while
		// rewriting.
		final ClassFileInfo info = new ClassFileInfo(code);
		final ClassVisitor classVisitor = new OpenJDKClassVisitor(info, clazz, writer);
		reader.accept(classVisitor, 0);
		final byte[] newCode = writer.toByteArray();
		return newCode;
	}
}
