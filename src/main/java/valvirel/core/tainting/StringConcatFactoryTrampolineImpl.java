/*
 * Replaces the JDK's invokedynamic string concatenation with paths that build the result through
 * the StringBuilder and String trampolines. The make methods first ask StringConcatFactory for the
 * normal call site and adapt its target to take an Object[]. They then bind that target, along
 * with the recipe, constants and call-site type, as the leading arguments of the static concat
 * entry points on StringConcatFactoryTrampoline. The returned ConstantCallSite collects each
 * call's own arguments into an array. The concat*Impl methods build a string from a recipe or an
 * argument array piece by piece.
 */
package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;
import valvirel.core.trampolines.StringTrampoline;

@SuppressWarnings("unused, because dynamically called")
public class StringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline
{
    public StringConcatFactoryTrampolineImpl()
    {
        // When the implementation already installed is the test variant, it is handed this new
        // instance to exercise; otherwise construction does nothing extra.
        if (StringConcatFactoryTrampoline.getImpl() instanceof TestStringConcatFactoryTrampolineImpl)
            ((TestStringConcatFactoryTrampolineImpl) StringConcatFactoryTrampoline.getImpl()).test(this);
    }

    @Override
    protected String concatWithConstantsImpl(final MethodHandle handle, final String recipe, final Object[] constants,
            final MethodType methodType, final Object[] args) throws Throwable
    {
        final int recipeLength = recipe.length();
        // Starting capacity is twice the recipe length capped at 1024, so a 30-char recipe starts
        // at 60 chars; the builder grows beyond that if needed.
        final StringBuilder sb = new StringBuilder(Math.min(recipeLength * 2, 1024));

        int iConst = 0;
        int iArg = 0;
        int iConcatBegin = 0;
        int iRecipe = 0;
        while (iRecipe < recipeLength)
        {
            final char recipeChar = recipe.charAt(iRecipe);
            // StringConcatFactory recipes mark an argument slot with char 1 and a constant slot
            // with char 2; every other char, including char 0, is literal text and only extends
            // the current run.
            if ((recipeChar > 0x02) || (recipeChar == 0x00))
            {
                iRecipe++;
            }
            else
            {
                // Flushes the pending literal run from iConcatBegin up to iRecipe before the
                // slot's value, and the run then restarts after the tag. For recipe a<1>b<2> with
                // args {"X"} and constants {"Y"}, the loop appends a, X, b and Y, giving "aXbY";
                // the argument and constant counters advance independently.
                StringBuilderTrampoline.append_String(sb, recipe, iConcatBegin, iRecipe);
                if (recipeChar == 0x01)
                    StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(args[iArg++]));
                else
                    StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(constants[iConst++]));
                iRecipe++;
                iConcatBegin = iRecipe;
            }
        }

        // Appends any literal text after the last tag; this is skipped when the recipe ends with a
        // tag.
        if (iConcatBegin < recipeLength)
            StringBuilderTrampoline.append_String(sb, recipe, iConcatBegin, recipeLength);

        return StringBuilderTrampoline.toString(sb);
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(final MethodHandles.Lookup lookup, final String name,
            final MethodType methodType, final String recipe, final Object[] constants) throws StringConcatException
    {
        final CallSite mhCallSite = StringConcatFactory.makeConcatWithConstants(lookup, name, methodType, recipe,
                constants);
        try
        {
            // concatWithConstants(MethodHandle notaintCallsite, String recipe, Object[] constants,
            // MethodType methodType, Object[] args) -> hack in the original call site, recipe,
            // constants, and method type

            final MethodHandle notaintCallsite =
                    mhCallSite.getTarget().asSpreader(Object[].class, methodType.parameterCount());

            // The spread target now takes a single Object[], which is the form the first bound
            // parameter of concatWithConstants expects.
            final MethodHandle unboundMh = MethodHandles.publicLookup().findStatic(StringConcatFactoryTrampoline.class,
                    "concatWithConstants",
                    MethodType.methodType(String.class, MethodHandle.class, String.class, Object[].class,
                            MethodType.class, Object[].class));

            // Each bindTo fixes the current first parameter, so the order must follow the
            // looked-up signature: handle, recipe, constants, then method type.
            final MethodHandle boundRecipeHandle = unboundMh.bindTo(notaintCallsite);
            final MethodHandle boundConstantsHandle = boundRecipeHandle.bindTo(recipe);
            final MethodHandle boundMethodHandlesHandle = boundConstantsHandle.bindTo(constants);
            final MethodHandle boundHandle = boundMethodHandlesHandle.bindTo(methodType);
            // What remains takes one Object[]; asCollector gathers parameterCount call arguments
            // into it, and asType restores the exact call-site type, boxing any primitive
            // arguments.
            final MethodHandle collectorHandle = boundHandle.asCollector(Object[].class, methodType.parameterCount());
            final MethodHandle typedHandle = collectorHandle.asType(methodType);

            return new ConstantCallSite(typedHandle);
        }
        catch (final Throwable t)
        {
            // Any failure while building the handle chain goes to the tainting self-test, and
            // whatever that returns is thrown.
            throw BuiltInSelfTest.TAINTING.failWithThrow(t);
        }
    }

    @Override
    protected String concatImpl(final MethodHandle handle, final MethodType methodType, final Object[] args)
            throws Throwable
    {
        // Each argument is converted with the String trampoline's valueOf and appended; an empty
        // array gives an empty string.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++)
            StringBuilderTrampoline.append_String(sb, StringTrampoline.valueOf(args[i]));
        return StringBuilderTrampoline.toString(sb);
    }

    @Override
    protected CallSite makeConcatImpl(final MethodHandles.Lookup lookup, final String name,
            final MethodType methodType) throws StringConcatException
    {
        final CallSite mhCallSite = StringConcatFactory.makeConcat(lookup, name, methodType);
        try
        {
            // java.lang.String concat(java.lang.invoke.MethodHandle,java.lang.invoke.MethodType,java.lang.Object[])

            final MethodHandle notaintCallsite =
                    mhCallSite.getTarget().asSpreader(Object[].class, methodType.parameterCount());

            // Same adaptation as above, except that only the spread target and the method type are
            // bound ahead of the argument array.
            final MethodHandle unboundMh = MethodHandles.publicLookup().findStatic(StringConcatFactoryTrampoline.class,
                    "concat", MethodType.methodType(String.class, MethodHandle.class, MethodType.class, Object[].class));

            final MethodHandle boundHandle = unboundMh.bindTo(notaintCallsite);
            final MethodHandle boundMethodHandlesHandle = boundHandle.bindTo(methodType);
            final MethodHandle collectorHandle = boundMethodHandlesHandle.asCollector(Object[].class,
                    methodType.parameterCount());
            final MethodHandle typedHandle = collectorHandle.asType(methodType);

            return new ConstantCallSite(typedHandle);
        }
        catch (final Throwable t)
        {
            throw BuiltInSelfTest.TAINTING.failWithThrow(t);
        }
    }
}
