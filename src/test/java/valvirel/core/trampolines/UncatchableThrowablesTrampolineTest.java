package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;

/**
 * The call injected at the start of catch handlers rethrows an agent block, also when reflection
 * wrapped it, and lets every other throwable go on to the handler.
 */
class UncatchableThrowablesTrampolineTest {

    @BeforeAll
    static void installTrampoline() throws Exception {
        // The trampoline refuses construction outside the bootstrap loader, so the implementation
        // is allocated and installed as its constructor would install it.
        final Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        final Object impl = ((Unsafe) theUnsafe.get(null)).allocateInstance(UncatchableThrowablesTrampolineImpl.class);
        final Field field = UncatchableThrowablesTrampoline.class.getDeclaredField("impl");
        field.setAccessible(true);
        field.set(null, impl);
    }

    @Test
    void agentBlockIsRethrownEvenWhenWrapped() {
        final UncatchableThrowable block = new UncatchableThrowable(null);

        assertSame(block, assertThrows(UncatchableThrowable.class, () -> UncatchableThrowablesTrampoline.evaluate(block)));
        assertSame(block, assertThrows(UncatchableThrowable.class,
                () -> UncatchableThrowablesTrampoline.evaluate(new InvocationTargetException(block))));
    }

    @Test
    void otherThrowablesAreLeftToTheHandler() {
        UncatchableThrowablesTrampoline.evaluate(new IllegalStateException());
        UncatchableThrowablesTrampoline.evaluate(new InvocationTargetException(new Error()));
    }
}
