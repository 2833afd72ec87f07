/*
 * Attaches a string-concatenation consumer only to classes whose constant pool names
 * StringConcatFactory as a method owner, skipping valvirel and java.lang.invoke classes; for all
 * other classes getMethodConsumerFor returns null.
 */
package valvirel.core.recompiler;

/**
 * Introduced in JDK 9
 */
public class StringConcatFactoryJdk9PlusConsumerFactory extends MethodConsumerFactory {

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        if(shouldProcess(classVisitor.getClassFileInfo())) {
            return new StringConcatFactoryJdk9PlusConsumer(classVisitor);
        }
        return null;
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {

        String slashName = classFileInfo.getName();
        if(slashName.startsWith("valvirel/") || slashName.startsWith("java/lang/invoke/")) {
            return false;
        }

        int count = classFileInfo.getConstantPoolCount();
        // Constant pool index 0 is unused in the class-file format, so the scan starts at 1; null
        // results are skipped.
        for (int i = 1; i < count; i++) {
            String className = classFileInfo.getMethodrefClass(i);
            if(className != null && className.equals("java/lang/invoke/StringConcatFactory")) {
                return true;
            }
        }
        return false;
    }
}
