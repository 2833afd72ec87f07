/*
 * Writes class bytes into the configured directory, one file per call. Each file is named from the
 * class's slash-separated name plus a suffix taken from process-wide counters, so repeated saves
 * of the same class do not overwrite each other. Both public methods pass into the private
 * saveToDisk, which picks nested package directories or flat underscore-joined names. Construction
 * also deletes existing .class files under the directory.
 */
package valvirel.core.recompiler.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassName;

final class ClassToDiskImpl extends ClassToDisk {

    private static final String CLASS_FILE_SUFFIX = ".class";
    private static final char PACKAGE_NAME_SEPARATOR = '_';
    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    /**
     * These are static, so every instance shares the counters and this flag, and the counters keep
     * increasing for the whole process.
     */
    private static final AtomicBoolean existingClassFilesRemoved = new AtomicBoolean(false);
    private static final AtomicInteger saveRedefineIndex = new AtomicInteger(0);
    private static final AtomicInteger saveBeforeIndex = new AtomicInteger(0);

    private final RecompilerLoggingConfiguration loggingConfiguration;

    ClassToDiskImpl(RecompilerLoggingConfiguration loggingConfiguration) {
        this.loggingConfiguration = loggingConfiguration;

        if (loggingConfiguration.shouldLog()) {
            try {
                removeExistingClassFiles(loggingConfiguration.getDir());
            }
            catch (IOException error) {
                VMLog.error(LOG_CATEGORY, error);
            }
        }
    }

    /**
     * Walks the tree depth-first and deletes only regular files ending in .class, leaving
     * directories and other files in place.
     */
    private static void removeExistingClassFiles(File path) throws IOException {
        if (existingClassFilesRemoved.compareAndSet(true, true)) {
            return;
        }

        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(CLASS_FILE_SUFFIX)) {
                    file.delete();
                }
                else if (file.isDirectory()) {
                    removeExistingClassFiles(file);
                }
            }
        }
    }

    @Override
    public void saveToDisk(String slashName, boolean isAlreadyLoaded, ClassFileInfo classFileInfo) {
        if (!loggingConfiguration.shouldLog()) {
            return;
        }

        // Redefinitions get a "+N" suffix. For example, "a/B" becomes "a/B+1" on the first
        // redefinition of any class, because the counter is shared.
        if (isAlreadyLoaded) {
            slashName = slashName + "+" + saveRedefineIndex.incrementAndGet();
        }

        saveToDisk(slashName, classFileInfo.getBytes(), classFileInfo.getStartIndex(), classFileInfo.getLength());
    }

    @Override
    public void saveBeforeToDisk(ClassName className, byte[] code, int off, int len) {
        if (!loggingConfiguration.saveBefore()) {
            return;
        }

        // Uses its own counter and a "-N" suffix, so "a/B" saved before transformation becomes
        // "a/B-1" and never collides with the "+N" names.
        String fileName = className.getSlashName() + "-" + saveBeforeIndex.incrementAndGet();
        saveToDisk(fileName, code, off, len);
    }

    private void saveToDisk(String slashName, byte[] code, int off, int len) {
        try {
            final File filePath;
            // With package directories, "a/B" becomes dir/a/B.class after its parent folders are
            // created; otherwise it becomes dir/a_B.class.
            if (loggingConfiguration.withPackagesAsDirs()) {
                filePath  = new File(loggingConfiguration.getDir(), slashName + CLASS_FILE_SUFFIX);
                if (filePath.getParent() != null) {
                    new File(filePath.getParent()).mkdirs();
                }
            }
            else {
                filePath = new File(loggingConfiguration.getDir(), slashName.replace('/', PACKAGE_NAME_SEPARATOR) + CLASS_FILE_SUFFIX);
            }

            FileOutputStream fout = new FileOutputStream(filePath);
            fout.write(code, off, len);
            fout.flush();
            fout.close();
        }
        catch (Throwable error) {
            VMLog.error(LOG_CATEGORY, error);
        }
    }
}
