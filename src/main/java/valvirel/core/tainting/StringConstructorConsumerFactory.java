/*
 * Hands out the string-constructor consumer and decides, by scanning a class's constant pool,
 * whether that class needs it at all. Classes with no matching constructor reference are not
 * processed.
 */
package valvirel.core.tainting;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

public class StringConstructorConsumerFactory extends MethodConsumerFactory
{

    @Override
    public MethodConsumer getMethodConsumerFor(final RecompilerClassVisitor recompilerClassVisitor)
    {
        return new StringConstructorConsumer(recompilerClassVisitor);
    }

    @Override
    public boolean shouldProcess(final ClassFileInfo file)
    {
        // Skip the string classes themselves
        if (StringConstructorConsumer.isTaintedType(file.getName()))
            return false;

        // The scan starts at 1 because the class-file constant pool has no entry 0; entries for
        // which getMethodrefClass gives null are passed over.
        final int poolCount = file.getConstantPoolCount();

        // Look for a constructor call on a string type with a tracked descriptor
        for (int i = 1; i < poolCount; i++)
        {
            final String className = file.getMethodrefClass(i);

            if (className != null && StringConstructorConsumer.isTaintedType(className))
            {
                final String methodName = file.getMethodrefName(i);
                if (methodName.equals("<init>"))
                {
                    final String descriptor = file.getMethodrefDescriptor(i);
                    if (StringConstructorConsumer.isTaintedDescriptor(className, descriptor))
                        return true;
                }
            }
        }

        return false;
    }
}
