/*
 * Implements the ObjectInputStream hooks for the deserial package. The entry hooks for readObject
 * and readUnshared record a boundary entry. The matching exit hooks taint the result, or rethrow
 * the read's throwable, and always record the boundary exit. String-reading hooks taint the
 * returned string without touching boundaries. The stream hook wraps the input in a byte-counting
 * filter when the DoS rule is on. The runtime hooks forward hashCode calls and system-access
 * events to the backend, and apply a sleep check only when the configuration refuses the requested
 * duration.
 */
package valvirel.core.deserial;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.DeserialTrampoline;

/**
 * Provides methods for deserial package to implement the instrumentation-related methods in java.io.ObjectInputStream.
 * @see DeserialTrampoline
 *
 */
public final class DeserialTrampolineImpl extends DeserialTrampoline {
	
	// ---- Instance Fields ------------------------------------------------------------------------------------------
	
	private final boolean isDebug;
	private final Tainter tainter;
	private final DeserialBackend deserialBackend;
	private final DeserialConfiguration deserialAccessConfiguration;
	
	// ---- Constructors ---------------------------------------------------------------------------------------------

	public DeserialTrampolineImpl(
			boolean isDebug,
			TaintingService taintingService,
			DeserialBackend deserialBackend,
			DeserialConfiguration deserialAccessConfiguration,
			TaintDataFactory taintDataFactory) {
		
		this.isDebug = isDebug;
		// Every value this class taints is tagged with the Java deserialization source.
		this.tainter = Tainter.make(taintingService, TaintSource.JAVA_DESERIALIZATION, taintDataFactory);
		this.deserialBackend = deserialBackend;
		this.deserialAccessConfiguration = deserialAccessConfiguration;
	}
	
	// ---- Public Methods -------------------------------------------------------------------------------------------
	
	@Override
	public void pauseDetection(String privilege) {
		deserialBackend.pauseDeEscalation(privilege);
	}
	
	@Override
	public void resumeDetection(String privilege) {
		deserialBackend.resumeDeEscalation(privilege);
	}
	
	// ---- java.io.ObjectInputStream implementation -----------------------------------------------------------------
	
	@Override
	protected Object readObjectImpl(ObjectInputStream ois) {
		// Only records entry into a deserialization boundary; the hook returns null in every case.
		deserialBackend.boundaryEntered();
		return null;
	}
	
	@Override
	protected Object readUnsharedImpl(ObjectInputStream ois) {
		deserialBackend.boundaryEntered();
		return null;
	}
	
	/**
	 * Wraps the stream in a DeserialFilterInputStream that enforces the byte limit while a DoS rule
	 * is in force; otherwise returns it unchanged.
	 */
	@Override
	protected InputStream java_io_ObjectInputStreamImpl(InputStream in) {
		if (deserialBackend.isDosRuleEnabled()) {
			// A fresh filter is built per stream, so each stream keeps its own byte count and
			// mark.
			return new DeserialFilterInputStream(isDebug, in, deserialBackend, deserialAccessConfiguration);
		}
		return in;
	}

	@Override
	protected Object readObjectImpl(Throwable T, Object thiz, ObjectInputStream ois) throws Throwable {
		try {
			// T is the throwable raised by the read, or null when it returned normally; the
			// finally block records the boundary exit on both paths, so a failed read still lowers
			// the boundary count.
			if (T == null) {
				return tainter.taint(thiz);
			}
			throw T;			
		} finally {
			deserialBackend.boundaryExited();
		}
	}

	@Override
	protected Object readUnsharedImpl(Throwable T, Object thiz, ObjectInputStream ois) throws Throwable {
		try {
			if (T == null) {
				return tainter.taint(thiz);
			}
			throw T;			
		} finally {
			deserialBackend.boundaryExited();
		}
	}
	
	@Override
	protected String readLongUTFImpl(Throwable T, String thiz, ObjectInputStream ois) throws Throwable {
		// Same taint-or-rethrow pattern as the object hooks, but with no boundary exit.
		if (T == null) {
			return tainter.taint(thiz);
		}
		throw T;
	}

	@Override
	protected String readLineImpl(Throwable T, String thiz, ObjectInputStream ois) throws Throwable {
		if (T == null) {
			return tainter.taint(thiz);
		}
		throw T;
	}

	@Override
	protected String readStringImpl(Throwable T, String thiz, ObjectInputStream ois, boolean unshared) throws Throwable {
		if (T == null) {
			return tainter.taint(thiz);
		}
		throw T;
	}

	@Override
	protected String readTypeStringImpl(Throwable T, String thiz, ObjectInputStream ois) throws Throwable {
		if (T == null) {
			return tainter.taint(thiz);
		}
		throw T;
	}

	@Override
	protected String readUTFImpl(Throwable T, String thiz, ObjectInputStream ois) throws Throwable {
		if (T == null) {
			return tainter.taint(thiz);
		}
		throw T;
	}

	// ---- Runtime Instrumentation ----------------------------------------------------------------------------------

	@Override
	protected void hashCodeInvoked(String className) {
		// Passes the class whose hashCode was invoked on to the backend.
		deserialBackend.hashCodeInvoked(className);
	}

	@Override
	protected void checkAccess(String service) {
		deserialBackend.checkSystemAccess(service);
	}

	@Override
	protected void sleepImpl(long ms, int ns) {
		// Sleeps the configuration allows return at once; any other duration is reported as access
		// to Thread.sleep().
		if(deserialAccessConfiguration.isSleepAllowed(ms)) {
			return;
		}
		deserialBackend.checkSystemAccess("java.lang.Thread.sleep()");
	}

}
