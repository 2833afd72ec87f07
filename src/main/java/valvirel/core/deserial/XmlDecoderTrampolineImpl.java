/*
 * Hooks XMLDecoder so that readObject is bracketed by boundary entry and exit events on the
 * backend. Decoded objects and string element values are tainted with the XML deserialization
 * source. Both listener hooks swallow any throwable from installing a listener. The custom variant
 * wraps the caller's listener, or a stderr logger when none is given, so that exceptions are no
 * longer reported once the backend has found an attack.
 */
package valvirel.core.deserial;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.XmlDecoderTrampoline;

public class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {
	
	private final Tainter tainter;
	private final DeserialBackend deserialBackend;

	public XmlDecoderTrampolineImpl(
			TaintingService taintingService,
			DeserialBackend deserialBackend,
			TaintDataFactory taintDataFactory) {
		this.tainter = Tainter.make(taintingService, TaintSource.XML_DESERIALIZATION, taintDataFactory);
		this.deserialBackend = deserialBackend;
	}

	@Override
	protected void readObjectEntryEvent() {
		deserialBackend.boundaryEntered();
	}

	@Override
	protected void readObjectExitEvent() {
		deserialBackend.boundaryExited();
	}

	@Override
	protected Object readObjectImpl(XMLDecoder decoder) {
		// Taints whatever the decoder returns.
		return tainter.taint(decoder.readObject());
	}

	@Override
	protected void setExceptionListener(XMLDecoder thiz, ExceptionListener el) {
		try {
			// Any throwable is swallowed here, so a failed install leaves the decoder with its
			// previous listener and the caller sees no error.
			thiz.setExceptionListener(el);
		} catch (Throwable t) {
			return;
		}
	}

	@Override
	protected void setCustomExceptionListener(XMLDecoder thiz, ExceptionListener el) {
		try {
			thiz.setExceptionListener(getDeserialExceptionListener(el));
		} catch(Throwable t) {
			return;
		}
	}

	@Override
	protected Object getStringElementValue(Object handler, String str, Object vrc) {
		// Only vrc is tainted and returned; handler and str are not used.
		return tainter.taint(vrc);
	}

	// ---- Private Methods ------------------------------------------------------------------------------------------
	
	private ExceptionListener getDeserialExceptionListener(final ExceptionListener original) {
		// With a caller-supplied listener, exceptions are forwarded to it unless an attack has
		// been found.
		if(original != null) {
			return new ExceptionListener() {
				@Override
				public void exceptionThrown(Exception e) {
					if(!deserialBackend.hasAttackBeenFound()) {
						original.exceptionThrown(e);
					}
				}
				
			};
		}
		
		// With no listener supplied, exceptions are printed to stderr by logAsRI, again only while
		// no attack has been found.
		return new ExceptionListener() {

			@Override
			public void exceptionThrown(Exception e) {
				if(!deserialBackend.hasAttackBeenFound()) { 
					logAsRI(e);
				}
			}
		};
	}
	
	private static void logAsRI(Exception e) {
		System.err.println(e);
		System.err.println("Continuing ...");
	}

}
