package valvirel.core.trampolines;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * java.beans.XMLDecoder: readObject runs as a deserialization boundary, the exception listener is
 * wrapped by the implementation, and the values of string elements go through the
 * implementation on their way into the decoded objects.
 */
public abstract class XmlDecoderTrampoline extends BootstrapTrampoline {

	/**
	 * Set by the first subclass instance. The hooks call it without a null check.
	 */
	private static XmlDecoderTrampoline impl;

	protected XmlDecoderTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract void readObjectEntryEvent();

	protected abstract void readObjectExitEvent();

	/**
	 * Its result is what the caller of readObject receives.
	 */
	protected abstract Object readObjectImpl(XMLDecoder decoder);

	/**
	 * Sets the listener as it is.
	 */
	protected abstract void setExceptionListener(XMLDecoder decoder, ExceptionListener listener);

	/**
	 * Sets a listener of the implementation's own that passes exceptions on to the given one.
	 */
	protected abstract void setCustomExceptionListener(XMLDecoder decoder, ExceptionListener listener);

	protected abstract Object getStringElementValue(Object handler, String str, Object valueObject);

	/**
	 * The boundary is left even when readObject throws.
	 */
	@InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
	public static Object readObject(final XMLDecoder decoder) {
		// The boundary is entered before decoding starts, so everything readObject builds happens
		// inside it.
		impl.readObjectEntryEvent();
		try {
			return impl.readObjectImpl(decoder);
		} finally {
			impl.readObjectExitEvent();
		}
	}

	/**
	 * Also replaces the call the XMLDecoder constructors make. Setting the listener the decoder
	 * already reports, such as one saved earlier from getExceptionListener, is passed through as
	 * it is, since it already is the wrapping one.
	 */
	@InvokeHookFor(method = "java/beans/XMLDecoder.setExceptionListener(Ljava/beans/ExceptionListener;)V", appliesToSelf = true)
	public static void XMLDecoder_setExceptionListener(final XMLDecoder decoder, final ExceptionListener listener) {
		// A null listener never matches here and always goes to setCustomExceptionListener.
		if (listener != null && listener == decoder.getExceptionListener()) {
			impl.setExceptionListener(decoder, listener);
		} else {
			// Any other listener is handed over to be wrapped, as setCustomExceptionListener
			// describes.
			impl.setCustomExceptionListener(decoder, listener);
		}
	}

	/**
	 * Exit hook: receives the tag, the handler, the text of the element and the value the handler
	 * made of it, and returns the value to use.
	 */
	@ExitHookFor(method = "com/sun/beans/decoder/StringElementHandler.getValue(Ljava/lang/String;)Ljava/lang/Object;", jre = "ANY_7_PLUS")
	public static Object getValue(final Object tag, final Object handler, final String str, final Object valueObject) {
		// The tag is dropped. The implementation gets the handler, the element text and the value
		// built from it.
		return impl.getStringElementValue(handler, str, valueObject);
	}
}
