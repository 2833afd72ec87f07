/*
 * ASM ClassVisitor placed between a ClassReaderVerifier and the writer from
 * Recompiler.makeClassWriter. The constructor verifies the header and builds the reader and
 * writer, and any failure there is rethrown through classFileErrorDuringLoading. recompile()
 * drives the reader: visit forwards the header and then starts the method consumers, each method's
 * writer visitor is passed to the single RecompilerMethodVisitor, and visitEnd closes the
 * consumers before the writer. Bytes are produced only when markModified was called during the
 * pass.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodTooLargeException;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.logging.ClassToDisk;

public final class RecompilerClassVisitor
		extends ClassVisitor
		implements Opcodes
{
	static final int ASM_VERSION = Opcodes.ASM9;
	static final int EMPTY_FLAGS = 0;

	private final RecompiledClass recompilerClass;
	private final ClassReaderVerifier classReader;
	private final RecompilerMethodVisitor methodConsumers;
	private final boolean isDebug;
	private boolean markedAsModified;

	RecompilerClassVisitor(boolean isDebug,
						   final Recompiler recompiler,
						   final RecompiledClass rc,
						   final String name,
						   final byte[] code,
						   final int off,
						   final int len,
						   final ClassToDisk classToDisk,
						   final MethodConsumerFactory[] methodConsumerFactories,
						   final ClassHeaderVerifier classHeaderVerifier,
						   final boolean preferRetransform,
						   final boolean stripStackMapFramesFromJava6)
	{
		super(ASM_VERSION);
		this.isDebug = isDebug;
		this.recompilerClass = rc;
		try {
			classHeaderVerifier.verifyClassHeader(isDebug, name, code, off, len, classToDisk);
			this.classReader = new ClassReaderVerifier(isDebug || BuiltInSelfTest.RECOMPILER.isEnabled(),
													   name,
													   code,
													   off,
													   len,
													   classToDisk);
			// Setting cv makes every super.visit* call forward to this writer; accept in recompile
			// depends on it.
			cv = recompiler.makeClassWriter(this);
		}
		catch(Exception failed) {
			if(isDebug) {
				ConsoleLogger.getInstance().warning("error loading classfile '" + name + "'");
				failed.printStackTrace();
			}
			throw ClassReaderVerifier.classFileErrorDuringLoading(isDebug, name, failed, null, code, off, len);
		}

		// Built outside the try, so its failures are not wrapped as class file loading errors.
		this.methodConsumers = new RecompilerMethodVisitor(methodConsumerFactories, this, preferRetransform,
														   stripStackMapFramesFromJava6);
	}

	public ClassFileInfo getClassFileInfo()
	{
		return recompilerClass.getClassFileInfo();
	}

	void markModified()
	{
		this.markedAsModified = true;
	}

	boolean isCodeModified()
	{
		return markedAsModified;
	}

	public ClassReaderVerifier getClassReader()
	{
		return classReader;
	}

	ClassWriterVisitor getClassWriter()
	{
		return (ClassWriterVisitor) cv;
	}

	public RecompiledClass getRecompiledClass()
	{
		return recompilerClass;
	}

	boolean isAlreadyLoaded()
	{
		return recompilerClass.isAlreadyLoaded();
	}

	public int getModifiers()
	{
		return classReader.getAccess();
	}

	public String getClassName()
	{
		return classReader.getClassName();
	}

	public String getSuperclass()
	{
		return classReader.getSuperName();
	}

	public String[] getInterfaces()
	{
		return classReader.getInterfaces();
	}

	byte[] recompile()
	{
		try {
			// EXPAND_FRAMES hands stack map frames to the visitors in expanded form.
			classReader.accept(this, ClassReader.EXPAND_FRAMES);
			if(!isCodeModified()) {
				// nothing changed, the original class file stays in use
				return null;
			}
			return getClassWriter().toByteArray();
		}
		catch(Throwable e) {
			Throwable error = e;
			// The TraceErrors system property turns on this logging even when debug is off.
			if(isDebug || Boolean.getBoolean("org.objectweb.asm.TraceErrors")) {
				ConsoleLogger.getInstance()
						.warning("error recompiling classfile '" +
										 getClassName() + "'");
				error.printStackTrace();
			}
			if(error instanceof MethodTooLargeException ||
					   error instanceof ClassTooLargeException) {
				// report oversized code as unsupported, keeping the original stack trace
				final StackTraceElement[] ste;
				ste = error.getStackTrace();
				error = new UnsupportedOperationException(error.getMessage());
				error.setStackTrace(ste);
			}
			// The reader wraps every failure, including oversized code, into the error it builds
			// here.
			throw classReader.classFileErrorDuringRecompiling(isDebug, error);
		}
	}

	private void visitMemberConsumers()
	{
		methodConsumers.visitClass();
	}

	private void visitClassEnd()
	{
		methodConsumers.visitClassEnd();
	}

	@Override
	public void visit(final int version,
					  final int access,
					  final String name,
					  final String signature,
					  final String superName,
					  final String[] interfaces)
	{
		// The writer gets the header before the consumers' visitClass runs.
		super.visit(version, access, name, signature, superName, interfaces);
		visitMemberConsumers();
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String desc,
											 final boolean visible)
	{
		// Annotations with a null descriptor are dropped and never reach the writer.
		if(desc == null) {
			return null;
		}
		return super.visitAnnotation(desc, visible);
	}

	@Override
	public MethodVisitor visitMethod(final int access,
									 final String name,
									 final String desc,
									 final String signature,
									 final String[] exceptions)
	{
		// The same RecompilerMethodVisitor is returned for every method; each call hands it the
		// writer's visitor for the current method.
		methodConsumers.visitMethod(super
											.visitMethod(access,
														 name,
														 desc,
														 signature,
														 exceptions),
									access,
									name,
									desc,
									signature,
									exceptions);
		return methodConsumers;
	}

	@Override
	public void visitEnd()
	{
		// Consumers finish their class-end work before the end is forwarded to the writer.
		visitClassEnd();
		super.visitEnd();
	}
}
