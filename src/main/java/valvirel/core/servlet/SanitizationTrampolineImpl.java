/*
 * Inspects the values that hooked JSON reads, request-parameter lookups, path-variable lookups and
 * JAXB unmarshal calls have already produced, and hands each hook back either that value or what
 * the Inspector makes of it. Every hook follows the same order: a null result is returned as null,
 * a result is passed through unchanged when skipSanitization says so, and otherwise a new
 * Inspector inspects it. A SanitizerException is turned into an exception suited to the hooked
 * call: IOException for the JSON read, plain Exception for parameters and path variables, and
 * JAXBException when that class can be loaded for unmarshalling. The JAXBException constructor is
 * found by reflection and cached in a static field that every instance shares.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.lang.reflect.Constructor;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.security.sanitize.Inspector;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerException;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.SanitizationTrampoline;

public class SanitizationTrampolineImpl extends SanitizationTrampoline {

    private final SanitizationBackend sanitizationBackend;
    private final TaintingService taintingService;
    /**
     * Read again on every call through skipSanitization, so a reloaded value takes effect for the
     * next hooked call.
     */
    private final ReloadableValue<Boolean> shouldDisableXmlJsonTainting;
    private final TaintDataFactory taintDataFactory;

    /**
     * Stores the collaborators without checking them for null; three of them are later handed to
     * every Inspector this class creates.
     */
    public SanitizationTrampolineImpl(
            SanitizationBackend sanitizationBackend,
            TaintingService taintingService,
            ReloadableValue<Boolean> shouldDisableXmlJsonTainting,
            TaintDataFactory taintDataFactory) {
        this.sanitizationBackend = sanitizationBackend;
        this.taintingService = taintingService;
        this.shouldDisableXmlJsonTainting = shouldDisableXmlJsonTainting;
        this.taintDataFactory = taintDataFactory;
    }

    /**
     * True when the XML/JSON disable flag is set, or when sanitization and tainting are both off.
     * For example, with the flag false, sanitization off and tainting on, this returns false and
     * inspection still runs.
     */
    private boolean skipSanitization() {
        return
                this.shouldDisableXmlJsonTainting.getValue() ||
                        (
                                !this.sanitizationBackend.isSanitizationEnabled() &&
                                        !this.taintingService.isTaintingEnabled()
                        );
    }

    /**
     * A new Inspector is built for each inspected value, so no inspector state carries over
     * between hooked calls.
     */
    private Inspector makeInspector() {
        return new Inspector(this.sanitizationBackend, this.taintingService, this.taintDataFactory);
    }

    @Override
    protected Object objectMapper_readMapAndClose_impl(
            Object ref,
            Object jsonParser,
            Object javaType,
            Object returnObject) throws Exception {
        // A null result is returned before the skip check, so nothing is inspected and no
        // configuration is read for it.
        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            // The caller receives whatever the inspector returns, which may differ from
            // returnObject.
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            // The SanitizerException is not chained as the cause; only the fixed message reaches
            // the caller.
            throw new IOException("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object requestParamMethodArgumentResolver_resolveName(
            Object ref,
            String name,
            Object parameter,
            Object request,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        // A null parameter name becomes the empty string, so LoggingDetails always gets a non-null
        // name.
        final String paramName = name != null ? name : "";
        try {
            return this.makeInspector().inspect(returnObject, LoggingDetails.requestParameter(paramName));
        } catch (SanitizerException ex) {
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object pathVariableMethodArgumentResolver_resolveName(
            Object ref,
            String name,
            Object parameter,
            Object request,
            Object returnObject) throws Exception {
        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        final String pathVariableName = name != null ? name : "";
        // Builds the same Inspector that makeInspector would, inline.
        final Inspector inspector = new Inspector(this.sanitizationBackend, this.taintingService, this.taintDataFactory);
        try {
            return inspector.inspect(returnObject, LoggingDetails.requestPathVariable(pathVariableName));
        } catch (SanitizerException ex) {
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(
            Object ref,
            Object xmlReader,
            Object inputSource,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {

        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            // ref is passed so getJaxbException can search for JAXBException through the class
            // loader of the object that was hooked.
            throw getJaxbException(ref);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_source_impl(
            Object ref,
            Object source,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {

        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            throw getJaxbException(ref);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_node_impl(
            Object ref,
            Object node,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {
        
        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            throw getJaxbException(ref);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(
            Object ref,
            Object xmlStreamReader,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {

        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            throw getJaxbException(ref);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(
            Object ref,
            Object xmlEventReader,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {

        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            throw getJaxbException(ref);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_inputStream_impl(
            Object ref,
            Object inputStream,
            Object jaxBeanInfo,
            Object returnObject) throws Exception {

        if (returnObject == null) {
            return null;
        }

        if (this.skipSanitization()) {
            return returnObject;
        }

        try {
            return this.makeInspector().inspect(returnObject);
        } catch (SanitizerException ex) {
            throw getJaxbException(ref);
        }
    }

    /**
     * Shared by all instances and null until the first successful lookup; once set, it is reused
     * whatever object is passed later.
     */
    private static Constructor<?> jaxbConstructor = null;

    /**
     * For this to work javax.xml.bind must be loaded. The best path would be to do the check and throw
     * in the context of the javax.xml.bind class loader. You can get access to it using an object loaded
     * in the same context, e.g. obj.getClass().getClassLoader().
     *
     * @param obj an object from the javax.xml.bind class loader
     */
    private static Exception getJaxbException(final Object obj) {
        // With a cached constructor the obj argument is ignored, and no further class lookup is
        // done.
        if (jaxbConstructor != null) {
            try {
                return (Exception) jaxbConstructor.newInstance("A payload has been classified as malicious");
            } catch (final Throwable t) {
                VMLog.error(LogCategory.SERVLET, t.getMessage());
                return new Exception("A payload has been classified as malicious");
            }
        } else {
            // Without an object there is no class loader to search, so the plain Exception is used
            // and nothing is cached.
            if (obj == null) {
                VMLog.error(LogCategory.SERVLET, "A null object arg passed. Using default exception.");
                return new Exception("A payload has been classified as malicious");
            }

            try {
                final ClassLoader cl = obj.getClass().getClassLoader();
                // Looks the class up by name in the hooked object's loader, where the class may be
                // visible even if it is not visible from this class's own loader; passing true
                // also initializes the class.
                final Class<?> jaxbExceptionClass = Class.forName("javax.xml.bind.JAXBException", true, cl);
                final Constructor<?> ctor = jaxbExceptionClass.getConstructor(String.class);
                ctor.setAccessible(true);
                // The constructor is cached only after the lookup succeeds, so a failed lookup is
                // tried again on the next call.
                jaxbConstructor = ctor;
                return (Exception) ctor.newInstance("A payload has been classified as malicious");
            } catch (final Throwable ex) {
                // Any Throwable from the lookup, such as ClassNotFoundException when
                // javax.xml.bind cannot be reached from that loader, falls back to a plain
                // Exception.
                VMLog.error(LogCategory.SERVLET, ex.getMessage());
                return new Exception("A payload has been classified as malicious");
            }
        }
    }
}
