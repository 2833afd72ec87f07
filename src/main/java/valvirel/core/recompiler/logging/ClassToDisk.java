/*
 * Chooses, from the logging parameters, between a writer that dumps class bytes to disk and one
 * that does nothing. Callers can therefore invoke both save methods without first checking whether
 * logging is on.
 */
package valvirel.core.recompiler.logging;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassName;

public abstract class ClassToDisk {

    public static ClassToDisk configure(String[] params) {

        final RecompilerLoggingConfiguration loggingConfiguration = RecompilerLoggingConfiguration.configure(params);

        // shouldLog is true only when a usable directory was configured; otherwise both methods of
        // the returned object do nothing.
        if (loggingConfiguration.shouldLog()) {
            return new ClassToDiskImpl(loggingConfiguration);
        }
        else {
            return new ClassToDisk() {
                @Override
                public void saveToDisk(String slashName, boolean isAlreadyLoaded, ClassFileInfo classFileInfo) {
                    // nop
                }

                @Override
                public void saveBeforeToDisk(ClassName className, byte[] code, int off, int len) {
                    // nop
                }
            };
        }
    }

    public abstract void saveToDisk(String slashName, boolean isAlreadyLoaded, ClassFileInfo classFileInfo);

    public abstract void saveBeforeToDisk(ClassName className, byte[] code, int off, int len);
}
