/*
 * Chooses which classes DeserialConsumer rewrites by scanning each class's constant pool for a
 * reference to a hooked method. A matching class gets a new consumer; any other class gets null.
 */
package valvirel.core.deserial;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

public final class DeserialConsumerFactory extends MethodConsumerFactory
{
    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor recompilerClass)
    {
        if (!shouldProcess(recompilerClass.getClassFileInfo()))
        {
            return null;
        }

        return new DeserialConsumer(recompilerClass);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo file)
    {
        String slashName = file.getName();
        // Classes under valvirel/ are never rewritten, which keeps this program's own classes,
        // DeserialTrampoline included, free of hooks.
        if (slashName.startsWith("valvirel/"))
        {
            return false; // bail out early
        }

        int count = file.getConstantPoolCount();
        // Entry 0 of a class file's constant pool is unused, so the scan starts at 1; entries that
        // give no class, name or descriptor are skipped.
        for (int i = 1; i < count; i++)
        {
            String className = file.getMethodrefClass(i);
            if (className == null)
            {
                continue;
            }

            String methodName = file.getMethodrefName(i);
            String desc = file.getMethodrefDescriptor(i);
            if (methodName == null || desc == null)
            {
                continue;
            }

            // The scan stops at the first hooked reference; for example, one call to
            // readObject()Ljava/lang/Object; on any class is enough.
            if (DeserialConsumer.isTargetMethod(className, methodName, desc))
            {
                return true;
            }
        }
        return false;
    }
}
