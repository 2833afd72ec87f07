package valvirel.core.tainting;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.trampolines.InitTrampoline;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.trampolines.TaintPropagationTrampoline;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * The tainting service the agent builds with its default options (the taint backend over the
 * object header store, tainting switched on by the rules that need it), with the taint, string
 * and copy trampolines over it.
 */
public final class AgentTainting {

    /**
     * Built on the first install and shared by every test class in the JVM.
     */
    private static TaintingService service;

    /**
     * The service is built once; the trampolines are installed on every call, as other tests
     * install their own.
     */
    public static synchronized TaintingService install() throws Exception {
        if (service == null) {
            VMLog.configureInstance(null, 0, new String[0]);
            // An empty option map with only the DEFAULT source gives the agent's default options.
            final AgentOptions options = AgentInitializationSteps.getAgentOptions(new HashMap<>(), EnumSet.of(OptionSource.DEFAULT));
            final TaintingOptions taintingOptions = TaintingOptions.make(options);
            // TaintStore and the trace cache must be initialised before TaintStore.getImpl is read
            // for the backend and the taint trampoline.
            TaintStore.initialize(taintingOptions);
            ObjectHeaderTraceCache.initialize(taintingOptions);
            service = new TaintBackend(TaintStore.getImpl(), false, new DefaultTaintSwitch(false, TaintSource.getActive(options)), 4096);
        }
        // Called on each install, but only the first registration in the JVM takes effect.
        registerInitTrampoline();
        // The trampolines refuse construction outside the bootstrap loader, so the implementations
        // are allocated and their fields set as their constructors would.
        final Object taint = UnsafeUtils.allocateInstance(TaintTrampolineImpl.class);
        set(taint, "taintingService", service);
        set(taint, "taintStore", TaintStore.getImpl());
        // Each setImpl overwrites the static impl, replacing what another test class installed,
        // such as the map-backed service of the string propagation test.
        setImpl(TaintTrampoline.class, taint);
        setImpl(StringTrampoline.class, strings(StringTrampolineImpl.class));
        setImpl(StringBuilderTrampoline.class, strings(StringBuilderTrampolineImpl.class));
        setImpl(StringBufferTrampoline.class, strings(StringBufferTrampolineImpl.class));
        setImpl(TaintPropagationTrampoline.class, strings(TaintPropagationTrampolineImpl.class));
        // The concatenation implementation has no fields to set.
        setImpl(StringConcatFactoryTrampoline.class, UnsafeUtils.allocateInstance(StringConcatFactoryTrampolineImpl.class));
        return service;
    }

    /**
     * Registers the settings the taint trampolines read when they are initialised, without object
     * header tracing, so every taint check asks the installed implementation. Only the first
     * registration in the JVM counts.
     */
    public static void registerInitTrampoline() {
        new InitTrampoline(false) {
            @Override
            protected Object getUnsafe() {
                return UnsafeUtils.UNSAFE;
            }

            @Override
            protected long getFastHashCodeMask() {
                return 0;
            }

            @Override
            protected boolean isUsingObjectHeaderTracing() {
                return false;
            }
        };
    }

    /**
     * Each string implementation gets the shared service and its own taint data operations,
     * limited to the service's maximum taint data length.
     */
    private static Object strings(final Class<?> type) throws Exception {
        final Object impl = UnsafeUtils.allocateInstance(type);
        set(impl, "taintingService", service);
        set(impl, "taintDataOps", new NaiveTaintDataOperations(service.maxTaintDataLength()));
        return impl;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(final Object target, final String name, final Object value) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A null target is used because impl is a static field.
     */
    private static void setImpl(final Class<?> type, final Object value) throws Exception {
        final Field field = type.getDeclaredField("impl");
        field.setAccessible(true);
        field.set(null, value);
    }
}
