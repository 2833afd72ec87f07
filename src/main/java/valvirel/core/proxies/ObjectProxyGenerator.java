/*
 * Generates with ASM the bytecode of a final proxy class that extends a given class, or extends
 * Object and implements it when it is an interface, and forwards chosen methods to an ObjectProxy
 * instance. The constructor walks the impl's class chain, finds public non-static methods marked
 * ObjectProxyMethod and maps each proxied "name(descriptor)" signature to the impl method's own
 * signature. getProxyCode then emits one forwarding method per mapped signature whose types load
 * through the given loader, plus getProxy. Each emitted method reads the private transient "proxy"
 * field, and none writes it, so whoever defines the class must fill that field before calls reach
 * it.
 */
package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassSlashName;

final class ObjectProxyGenerator
implements Opcodes
{
    /**
     * Shared by every generator and bumped only inside the synchronized generateName, so each
     * proxy name gets a distinct numeric suffix.
     */
    private static int generatedCount;
    private final ClassLoader loader;
    private final Class superType;
    private final ClassSlashName superTypeClassSlashName;
    private final Class[] superInterfaces;
    private final ObjectProxy typeProxy;
    private final String proxyName;
    /**
     * Key is a signature the generated class implements, value the impl signature it calls, both
     * as name plus descriptor. A repeated key keeps the last put, and the order of
     * getDeclaredMethods decides which one that is.
     */
    private final HashMap<String, String> implMethods = new HashMap<>();

    ObjectProxyGenerator(ClassLoader loader, Class superType, Class[] interfaces, ObjectProxy impl)
    {
        this.loader = loader;
        this.superType = superType;
        superTypeClassSlashName = ClassSlashName.of(superType);
        superInterfaces = interfaces;
        typeProxy = impl;
        proxyName = ObjectProxyGenerator.generateName(superType, impl);
        Method[] methods;
        // Stops before ObjectProxy itself, so annotated methods declared there are never scanned;
        // subclass methods are seen first.
        for (Class nextClass = impl.getClass(); nextClass != ObjectProxy.class; nextClass = nextClass.getSuperclass())
        {
            methods = nextClass.getDeclaredMethods();
            for (Method method : methods)
            {
                ObjectProxyMethod methodAnno = method.getAnnotation(ObjectProxyMethod.class);
                if (methodAnno != null)
                {
                    // The generated code calls the impl with INVOKEVIRTUAL from another class, so
                    // the method must be public and an instance method.
                    if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))
                    {
                        BuiltInSelfTest.RECOMPILER.fail("Invalid ObjectProxyMethod '" + method + "'");
                        throw new UnsupportedOperationException("Invalid ObjectProxyMethod");
                    }
                    
                    String methodDesc = Type.getMethodDescriptor(method);
                    String[] proxiedMethods = methodAnno.value();
                    // An empty value proxies the method under its own signature; for example
                    // String foo(int) becomes "foo(I)Ljava/lang/String;".
                    if (proxiedMethods == null || proxiedMethods.length == 0)
                    {
                        proxiedMethods = new String[]{method.getName() + methodDesc};
                    }
                    else
                    {
                        // Drops everything up to and including the last dot before the descriptor,
                        // so "pkg.Type.name(desc)" becomes "name(desc)"; names are expected to carry
                        // a descriptor, because getName and getDesc split at '('.
                        for (int i = 0; i < proxiedMethods.length; i++) // convert qualified and short names
                        {
                            String proxMeth = proxiedMethods[i];
                            int parenIndex = proxMeth.indexOf('(');
                            int dotIndex = parenIndex >= 0 ? proxMeth.lastIndexOf('.', parenIndex) : proxMeth.lastIndexOf('.');
                            if (dotIndex >= 0) proxMeth = proxMeth.substring(dotIndex + 1, proxMeth.length());
                            proxiedMethods[i] = proxMeth;
                        }
                    }
                    
                    for (String proxMeth : proxiedMethods) // register proxied methods
                    {
                        // Several proxied signatures may point at the same impl method.
                        implMethods.put(proxMeth, method.getName() + methodDesc);
                    }
                }
            }
        }
    }
    
    private static synchronized String generateName(Class superType, ObjectProxy impl)
    {
        // Yields the impl's internal name plus "$Proxy" and the counter, such as
        // "a/b/Impl$Proxy3".
        return impl.getClass().getName().replace('.', '/') + "$Proxy" + String.valueOf(++ObjectProxyGenerator.generatedCount);
    }

    String getProxyName()
    {
        return proxyName;
    }
    
    /**
     * The same name is used for the field declaration and every GETFIELD below, so the two must
     * stay in step.
     */
    String getProxyField()
    {
        return "proxy";
    }

    byte[] getProxyCode()
    {
        // With flag 0, ASM computes no frames or maxima, so each visitMaxs below must be exact;
        // the straight-line methods need no stack map frames in a version 1.6 class file.
        ClassWriter cv = new ClassWriter(0);
        
        String superName;
        ArrayList<String> superIfaces = new ArrayList<>();
        // Every proxy implements ObjectProxyImpl, which the emitted getProxy method fulfils.
        superIfaces.add(ObjectProxyImpl.class.getName().replace('.', '/'));
        // An interface cannot be a superclass, so Object becomes the superclass and the interface
        // is added to the implemented list.
        if (superType.isInterface())
        {
            superName = "java/lang/Object";
            superIfaces.add(superTypeClassSlashName.slashName);
        }
        else
        {
            superName = superTypeClassSlashName.slashName;
        }
        if (superInterfaces != null) for (int i = 0; i < superInterfaces.length; i++)
        {
            superIfaces.add(superInterfaces[i].getName().replace('.', '/'));
        }
        
        cv.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL + Opcodes.ACC_SUPER, getProxyName(), null, superName, superIfaces.toArray(new String[0]));
        
        
        String typeProxyName = typeProxy.getClass().getName().replace('.', '/');
        // Typed as the impl's concrete class, so the INVOKEVIRTUAL on typeProxyName needs no cast
        // of the field value.
        FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_TRANSIENT, getProxyField(), "L" + typeProxyName + ";", null, null);
        fv.visitEnd();
        
        for (String addSig : implMethods.keySet()) // visit methods
        {
            String addName = ObjectProxyGenerator.getName(addSig);
            String addDesc = ObjectProxyGenerator.getDesc(addSig);
            // A signature with any type that cannot be loaded through the loader is skipped
            // silently, and the class then has no method for it.
            if (!isMethodSupported(addDesc)) continue;
            MethodVisitor mv = cv.visitMethod(ACC_PUBLIC + ACC_FINAL, addName, addDesc, null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, getProxyName(), getProxyField(), "L" + typeProxyName + ";"); // load proxy field
            
            // Slot 0 holds this, and long and double take two slots; for "(JI)V" the long loads
            // from slot 1, the int from slot 3, and varSlots ends at 4.
            int varSlots = 1;
            Type[] args = Type.getArgumentTypes(addDesc);
            for (Type arg : args)
            {
                mv.visitVarInsn(arg.getOpcode(ILOAD), varSlots); // load argument
                if (arg.getSort() == Type.DOUBLE || arg.getSort() == Type.LONG) varSlots++;
                varSlots++;
            }
            
            String implSig = implMethods.get(addSig);
            String implName = ObjectProxyGenerator.getName(implSig);
            String implDesc = ObjectProxyGenerator.getDesc(implSig);
            // Arguments are passed exactly as loaded, so the impl descriptor must accept the
            // proxied arguments without conversion.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, typeProxyName, implName, implDesc, false);
            
            Type retType = Type.getReturnType(addDesc);
            // For example, a proxied method returning String whose impl returns Object gets a
            // CHECKCAST to java/lang/String; primitive returns are never cast.
            if ((retType.getSort() == Type.OBJECT || retType.getSort() == Type.ARRAY) // cast if objects are not same
            && 
            !retType.equals(Type.getReturnType(implDesc)))
            {
                mv.visitTypeInsn(Opcodes.CHECKCAST, retType.getInternalName());
            }
            mv.visitInsn(retType.getOpcode(Opcodes.IRETURN)); // trigger method and return result
            // Before the call the stack holds this plus every argument word, which is varSlots;
            // after it holds the result. For "()J" that is max(1, 2) = 2.
            mv.visitMaxs(Math.max(varSlots, retType.getSize()), varSlots);
            mv.visitEnd();
        }
        
        // The field's concrete type is assignable to the declared ObjectProxy return type, so the
        // value is returned without a cast.
        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL, "getProxy", "()L" + ObjectProxy.class.getName().replace('.', '/') + ";", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, getProxyName(), getProxyField(), "L" + typeProxyName + ";"); // load proxy field
        mv.visitInsn(Opcodes.ARETURN); // return proxy
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        
        cv.visitEnd(); // end class
        return cv.toByteArray();
    }
    
    /**
     * Every argument type and the return type must pass isTypeSupported.
     */
    private boolean isMethodSupported(String desc)
    {
        Type[] argTypes = Type.getArgumentTypes(desc);
        for (Type t : argTypes)
        {
            if (!isTypeSupported(t)) return false;
        }
        Type retType = Type.getReturnType(desc);
        return isTypeSupported(retType);
    }
    
    private boolean isTypeSupported(Type type)
    {
        // Arrays are judged by their element type, so "[[Ljava/lang/String;" is checked as
        // java/lang/String.
        while (type.getSort() == Type.ARRAY)
        {
            type = type.getElementType();
        }
        // Primitives and void need no loading and always pass.
        if (type.getSort() != Type.OBJECT) return true;
        
        try
        {
            String name = type.getInternalName().replace('/', '.');
            // Loads without initializing; the later name check also refuses a loaded class whose
            // name differs from the one asked for.
            Class clazz = Class.forName(name, false, loader);
            if (clazz == null) return false;
            if (!name.equals(clazz.getName())) return false;
            return true;
        }
        catch (ClassNotFoundException missing)
        {
            return false;
        }
        catch (Throwable error)
        {
            // Failures other than ClassNotFoundException are reported to the self-test when it is
            // enabled, and the type then counts as unsupported.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
            return false;
        }
    }
    
    /**
     * Returns the text before the first '('; a signature without '(' makes substring throw.
     */
    private static String getName(String sig)
    {
        return sig.substring( 0, sig.indexOf('(') );
    }
    
    private static String getDesc(String sig)
    {
        return sig.substring( sig.indexOf('('), sig.length() );
    }
}
