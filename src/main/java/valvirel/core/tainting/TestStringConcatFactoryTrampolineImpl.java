package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Wraps the taint-aware concatenation and checks each result against the plain call site, so
 * tainting bugs show up as test failures instead of silent wrong output.
 */
public class TestStringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

	StringConcatFactoryTrampolineImpl taintImpl;

	public TestStringConcatFactoryTrampolineImpl() {
		// Construction fails the self test unless the trampoline already routes calls to this
		// instance, since otherwise none of the checks below would ever run.
		if (StringConcatFactoryTrampoline.getImpl() != this) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted string concatenation testing is enabled");
	}

	/**
	 * Accepts exactly one delegate; a second call fails the self test rather than swapping
	 * implementations partway through a run.
	 */
	public final void test(StringConcatFactoryTrampolineImpl impl) {
		if (taintImpl != null) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		taintImpl = impl;
	}

	/**
	 * The plain result comes from the untainted call site and is computed outside the try, so an
	 * exception of the concatenation itself reaches the caller unchanged. The delegate's result is
	 * returned, so taint carried on it reaches the caller.
	 */
	@Override
	protected String concatWithConstantsImpl(MethodHandle handle, String recipe, Object[] constants,
			MethodType type, Object[] args) throws Throwable {
		final String realResult = (String) handle.invokeExact(args);
		String taintResult;
		try {
			taintResult = taintImpl.concatWithConstantsImpl(handle, recipe, constants, type, args);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	@Override
	protected String concatImpl(MethodHandle handle, MethodType type, Object[] args) throws Throwable {
		final String realResult = (String) handle.invokeExact(args);
		String taintResult;
		try {
			taintResult = taintImpl.concatImpl(handle, type, args);
			TaintDebugger.testEquals(realResult, taintResult);
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
		return taintResult;
	}

	/**
	 * Call sites are only built here, so only a thrown exception from the delegate is caught; a
	 * StringConcatException is the caller's to see.
	 */
	@Override
	protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType type,
			String recipe, Object[] constants) throws StringConcatException {
		try {
			return taintImpl.makeConcatWithConstantsImpl(lookup, name, type, recipe, constants);
		} catch (StringConcatException e) {
			throw e;
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}

	@Override
	protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType type)
			throws StringConcatException {
		try {
			return taintImpl.makeConcatImpl(lookup, name, type);
		} catch (StringConcatException e) {
			throw e;
		} catch (Throwable failed) {
			throw TaintDebugger.testFailed(failed);
		}
	}
}
