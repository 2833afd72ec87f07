package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.tainting.AgentTainting;
import valvirel.core.tainting.StringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.StringConstructorTrampolineImpl;
import valvirel.core.tainting.StringTrampolineImpl;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.utils.UnsafeUtils;

/**
 * String operations reached through the trampolines carry the taint of their source over to the
 * result, with the taint implementations of the agent behind them. The taint itself is kept by a
 * map-backed tainting service.
 */
class StringTaintPropagationTest {

    private static final Map<Object, TaintData[]> TAINT = new IdentityHashMap<>();

    @BeforeAll
    static void installTrampolines() throws Exception {
        AgentTainting.registerInitTrampoline();
        final TaintingService service = taintingService();
        // The trampolines refuse construction outside the bootstrap loader, so the implementations
        // are allocated and their fields set as their constructors would.
        final TaintTrampolineImpl taint = allocate(TaintTrampolineImpl.class);
        set(taint, "taintingService", service);
        TaintTrampoline.impl = taint;
        final StringTrampolineImpl string = allocate(StringTrampolineImpl.class);
        set(string, "taintingService", service);
        set(string, "taintDataOps", new NaiveTaintDataOperations(4096));
        setStatic(StringTrampoline.class, string);
        final StringConstructorTrampolineImpl constructor = allocate(StringConstructorTrampolineImpl.class);
        set(constructor, "taintingService", service);
        set(constructor, "taintDataOps", new NaiveTaintDataOperations(4096));
        setStatic(StringConstructorTrampoline.class, constructor);
        setStatic(StringConcatFactoryTrampoline.class, allocate(StringConcatFactoryTrampolineImpl.class));
    }

    @Test
    void substringOfTaintedStringKeepsTheTaintOfItsChars() {
        final String source = new String("abcdef");
        final TaintData[] data = taint(source);

        final String result = StringTrampoline.substring(source, 1, 3);

        assertEquals("bc", result);
        assertArrayEquals(new TaintData[] {data[1], data[2]}, TAINT.get(result));
    }

    @Test
    void untaintedStringTakesThePlainPath() {
        final String result = StringTrampoline.substring(new String("abcdef"), 1, 3);

        assertEquals("bc", result);
        assertNull(TAINT.get(result));
    }

    @Test
    void concatAndSplitCarryTaintToEachPart() {
        final String tainted = new String("x,y");
        final TaintData[] data = taint(tainted);

        final String joined = StringTrampoline.concat("ab", tainted);
        final String[] parts = StringTrampoline.split(tainted, ",");

        assertEquals("abx,y", joined);
        assertArrayEquals(new TaintData[] {null, null, data[0], data[1], data[2]}, TAINT.get(joined));
        assertArrayEquals(new String[] {"x", "y"}, parts);
        assertArrayEquals(new TaintData[] {data[2]}, TAINT.get(parts[1]));
    }

    @Test
    void newStringFromTaintedCharsIsTainted() {
        final char[] chars = {'h', 'i'};
        final TaintData[] data = taint(chars);
        final String copy = new String(chars);

        StringConstructorTrampoline.init(copy, chars);

        assertArrayEquals(data, TAINT.get(copy));
    }

    @Test
    void replacingTheEmptyStringPutsTheReplacementTaintBetweenTheChars() {
        final String dash = new String("-");
        final TaintData[] data = taint(dash);

        final String result = StringTrampoline.replace(new String("ab"), "", dash);

        assertEquals("-a-b-", result);
        assertArrayEquals(new TaintData[] {data[0], null, data[0], null, data[0]}, TAINT.get(result));
    }

    /**
     * The object argument is not one of the string types, so it is concatenated by the
     * implementation, while the call site bootstrapped here binds the plain one for the rest.
     */
    @Test
    void concatenationCallSitesBootstrappedHereConcatenate() throws Throwable {
        final CallSite site = StringConcatFactoryTrampoline.makeConcatWithConstants(MethodHandles.lookup(), "concat",
                MethodType.methodType(String.class, String.class, int.class, Object.class), "\u0001=\u0001\u0002\u0001", ";");

        assertEquals("a=1;[x]", (String) site.getTarget().invokeExact("a", 1, (Object) Collections.singletonList("x")));
        assertEquals("b=2;null", (String) site.getTarget().invokeExact("b", 2, (Object) null));
    }

    private static TaintData[] taint(final Object value) {
        final int length = value instanceof String ? ((String) value).length() : ((char[]) value).length;
        final TaintData[] data = new TaintData[length];
        for (int i = 0; i < length; i++) {
            data[i] = TaintData.createTestInstance();
        }
        TAINT.put(value, data);
        return data;
    }

    /**
     * Answers the queries and updates the string trampolines make from the map; other methods are
     * not reached by these tests.
     */
    private static TaintingService taintingService() {
        return (TaintingService) Proxy.newProxyInstance(StringTaintPropagationTest.class.getClassLoader(),
                new Class<?>[] {TaintingService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getTaintData":
                        return TAINT.get(args[0]);
                    case "isTainted":
                        return TAINT.containsKey(args[0]);
                    case "isNotTainted":
                        return !TAINT.containsKey(args[0]);
                    case "setTaintData":
                    case "setTaintDataDeprecated":
                        TAINT.put(args[0], (TaintData[]) args[1]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static <T> T allocate(final Class<T> type) {
        return type.cast(UnsafeUtils.allocateInstance(type));
    }

    private static void set(final Object target, final String name, final Object value) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void setStatic(final Class<?> type, final Object value) throws Exception {
        final Field field = type.getDeclaredField("impl");
        field.setAccessible(true);
        field.set(null, value);
    }
}
