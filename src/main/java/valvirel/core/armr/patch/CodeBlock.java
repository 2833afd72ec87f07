/*
 * Turns a patch's Java source fragment into a generated subclass of CodeImpl, compiles it in
 * memory with the JDK compiler against the patched class's loader, and returns a new instance.
 * Each CodeBlock gets its own class name from a global counter. After a successful compile, the
 * loader that defined the class is kept per recompiled class loader, so later calls with that
 * loader only instantiate the already loaded class. On a compile failure or a thrown error, the
 * message is rewritten to name the patched class instead of the generated one. It is then logged,
 * reported to the rule event service, and the call returns null.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.utils.StringUtils;

/**
 * Compiles java source code chunks of an ARMR patch into an instance of CodeImpl.
 * 
 * The compiled class is cached per recompiled class loader, so later compilations
 * for the same class loader only create a new instance.
 */
class CodeBlock
{
	private static final char NEW_LINE = '\n', NEW_LINE_WINDOWS = '\r';
	private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;
		

	private static final String PACKAGE = "valvirel.core.armr.patch";
	private static final String PACKAGE_SLASH_NAME = PACKAGE.replace('.', '/');
	/**
	 * Shared by all CodeBlocks so each gets a distinct simple name: CodeImpl1, CodeImpl2, and so
	 * on.
	 */
	private static final AtomicInteger UNIQUE_ID = new AtomicInteger(1);

	/**
	 * Contains no line breaks, so the header and the class declaration share the first line with
	 * the patch code.
	 */
	private static final String PACKAGE_AND_IMPORTS_HEADER = "package valvirel.core.armr.patch;import renlera.patch.*;import renlera.java.*;import renlera.core.*;";

	private final String classTemplate, language, imports[], simpleName, patchCode;
	private final ClassInformationService classInformationService;
	private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
	/**
	 * Created on the first successful compile and only touched inside the synchronized compile.
	 */
	private HashMap <ClassLoader, ARMRClassLoader> activeLoaders;

	/**
	 * Dotted name of the class being patched in the current compile; the finally block uses it to
	 * rename the generated class in error text.
	 */
	private String patchedClass;
	private final ClassLoader oceanicStartupStepsLoader;
	private final CodeBlockLogger codeBlockLogger;

	CodeBlock(String language_, String imports_[], String patchCode_, ClassInformationService classInformationService_, ClassLoader oceanicStartupStepsLoader, ArmrCodeBlockCompiler armrCodeBlockCompiler2, final CodeBlockLogger codeBlockLogger)
	{
		language = language_;
		imports = imports_;
		simpleName = "CodeImpl" + UNIQUE_ID.getAndIncrement();
		patchCode = patchCode_;
		classTemplate = classTemplate(simpleName);
		classInformationService = classInformationService_;
		this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
		this.armrCodeBlockCompiler = armrCodeBlockCompiler2;
		this.codeBlockLogger = codeBlockLogger;
	}

	static boolean isArmrPatchCanonicalSlashNamePrefix(String className) 
	{
		// Matches internal names such as valvirel/core/armr/patch/CodeImpl12, the form of names
		// this class generates.
		return className.startsWith(PACKAGE_SLASH_NAME + '/' + "CodeImpl");
	}

	private static String classTemplate(String simpleName)
	{
		return "final class " + simpleName + " extends " + CodeImpl.class.getName() + " { ";
	}

	static void appendWithoutNewLines(StringBuilder b, String sourceCode0)
	{
		// Only CR and LF at both ends are stripped; spaces, tabs and interior line breaks are
		// kept. For "\r\nx=1;\n" the range is pos 2 to posEnd 6, so "x=1;" is appended. A string
		// made only of line breaks appends nothing, since posEnd stops at pos.
		final int length = sourceCode0.length();
		if (length == 0)
			return;
		
		int pos = 0;
		while (pos < length && (NEW_LINE == sourceCode0.charAt(pos) || NEW_LINE_WINDOWS == sourceCode0.charAt(pos)))
			++pos;
		
		int posEnd = length;
		while (posEnd > pos && (NEW_LINE == sourceCode0.charAt(posEnd - 1) || NEW_LINE_WINDOWS == sourceCode0.charAt(posEnd - 1)))
			--posEnd;
		
		b.append(sourceCode0, pos, posEnd);
	}

	private String generateSourceCode() 
	{
		final StringBuilder b = new StringBuilder();
		b.append(PACKAGE_AND_IMPORTS_HEADER);
		
		if (imports != null) for (String import_ : imports)
		{
			// Each import is trimmed and given a semicolon if it lacks one: " java.util.List "
			// becomes "import java.util.List; ".
			import_ = import_.trim();
			
			b.append("import ").append(import_);
			if (!import_.endsWith(";"))
				b.append(';');
			b.append(' ');
		}

		b.append(classTemplate);
		// Nothing before this adds a line break, so line N of the compiled source is line N of the
		// trimmed patch code, and compiler line numbers point into the patch.
		appendWithoutNewLines(b, patchCode);
		// The closing brace goes on its own line so a trailing // comment in the patch code cannot
		// comment it out.
		b.append(NEW_LINE).append('}');

		return b.toString();
	}

	String getLanguage()
	{
		return language;
	}

	private String getClassName()
	{
		return PACKAGE + '.' + simpleName;
	}

	synchronized CodeImpl compile(final ArmrRuleEventService ruleEventService, final ArmrPatch patch, ClassLoader recompiledClassClassLoader, String function, byte[] currentClass0, JREInfo jreInfo)
	{
		String compileError = null;
		JavacFileManager fileManager = null;
		try
		{
			// Takes the text before the first dot and turns slashes into dots; for example,
			// "a/b/C.run()V" gives "a.b.C".
			patchedClass = function.substring(0, function.indexOf(".")).replace('/', '.');
			
			// Cache hit: this loader already defined the class, so only a new instance is made and
			// nothing is compiled or reported.
			if (activeLoaders != null)
			{
				final ARMRClassLoader codeBlockLoader = activeLoaders.get(recompiledClassClassLoader);
				if (codeBlockLoader != null)
				{
					final Class<?> codeImplClass = codeBlockLoader.findLoadedClassPublic(getClassName());
					if (codeImplClass == null)
						 BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
					final CodeImpl codeImpl = CodeBlockTrampoline.runNewInstance(codeImplClass);
					return codeImpl;
				}
			}
			
			fileManager = JavacFileManager.getInstance(recompiledClassClassLoader, imports, function, currentClass0, classInformationService, jreInfo);

			final String sourceCode = generateSourceCode();
			codeBlockLogger.showCompilation(function, patch.getLocation(), sourceCode);

			final List<JavaFileObject> files = new ArrayList<JavaFileObject>();
			files.add(new JavacFileManager.SourceCodeBuffer(getClassName(), sourceCode));

			final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
			final JavaCompiler compiler = JavacCompilerLoader.getJavaCompiler();
			final StringWriter writer = new StringWriter();
			boolean success;
			// The compiler object is shared by all CodeBlocks, so the task runs under the
			// compiler's lock as well as this instance's.
			synchronized (compiler)
			{
				success = compiler.getTask
				(
					writer, // for System.err output
					fileManager, 
					diagnostics, 
					armrCodeBlockCompiler.getJavaCompilerOptions(jreInfo), 
					null, /* no classes for annotation processing */
					files
				)
				.call();
			}
			
			if (!success)
			{
				final StringBuilder buffer = new StringBuilder();
				final List<Diagnostic<? extends JavaFileObject>> diags = diagnostics.getDiagnostics();
				buffer.append(writer.toString());
				if (!diags.isEmpty())
				{
					buffer.append(NEW_LINE);
					
					for (Diagnostic<? extends JavaFileObject> message : diags)
						buffer.append(message).append(NEW_LINE);
					
					// Ends the message with the diagnostic count, for example "1 error" or "3
					// errors".
					buffer.append(NEW_LINE).append(diags.size()).append (diags.size() == 1 ? " error" : " errors");
				}
				compileError = buffer.toString();
				return null;
			}
			
			// The new loader receives the class bytes collected by the file manager, along with
			// the patched class's loader and the startup steps loader.
			final ARMRClassLoader codeBlockLoader = new ARMRClassLoader(recompiledClassClassLoader, fileManager.getGeneratedClasses(), oceanicStartupStepsLoader);
			final Class<?> codeImplClass = codeBlockLoader.loadClass(getClassName());
			final CodeImpl codeImpl = CodeBlockTrampoline.runNewInstance(codeImplClass);
			if (activeLoaders == null)
				activeLoaders = new HashMap <ClassLoader, ARMRClassLoader>();
			activeLoaders.put(recompiledClassClassLoader, codeBlockLoader);
			
			return codeImpl;
		}
		catch (Throwable error) 
		{ 
			VMLog.error(LOG_CATEGORY, error);
			
			// For ClassNotFoundException, toString is used so the exception type stays in the
			// text. Otherwise the message is used, falling back to the class name when it is null
			// or empty.
			if (error instanceof ClassNotFoundException)
				compileError = error.toString();
			else
				compileError = error.getMessage();
			
			if (StringUtils.isNullOrEmpty(compileError))
				compileError = error.getClass().getName();
			
			return null;
		}
		finally
		{
			// Close failures are ignored so they cannot replace the compile result or block the
			// error report below.
			if (fileManager != null)
				try { fileManager.close(); } catch (IOException ignored) { }
			
			if (compileError != null)
			{
				// Error text names the patched class instead of the generated one; for example,
				// "valvirel.core.armr.patch.CodeImpl3" becomes "a.b.C".
				final String renamedCompileError = compileError.replace(getClassName(), patchedClass);
				
				final StringBuilder show = new StringBuilder()
				.append("invalid ARMR patch for ").append(function).append(" at ").append(patch.getLocation());
				// Keeps the location and the error text on separate lines.
				if (!renamedCompileError.startsWith("\n"))
				{ 
					show.append("\n");
				}
				show.append(renamedCompileError)
				;
				codeBlockLogger.showPatchError(show);
				
				ruleEventService.processRuleLinkError(patch, renamedCompileError);
			}
		}
	}
}
