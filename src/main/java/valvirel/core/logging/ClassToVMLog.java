/*
 * Writes a diagnostic record of a class file error at INFO level in VMLog: the error fields, a
 * stack trace and the class bytes as Base64.
 */
package valvirel.core.logging;

import valvirel.core.utils.Base64Helper;

public class ClassToVMLog {
    public static void writeClassFileToLog(
            final LogCategory logCategory,
            final String errorType,
            final String className,
            final Throwable cause,
            final String desc,
            final byte[] classFile,
            final int off,
            final int len) {
        try {
            VMLog.info(logCategory, "Class file error:");
            VMLog.info(logCategory, "errorType=" + errorType);
            VMLog.info(logCategory, "className=" + className);
            VMLog.info(logCategory, "cause=" + cause);
            VMLog.info(logCategory, "desc=" + desc);
            // Without a cause, a new Exception supplies the current call stack.
            VMLog.info(logCategory, cause==null? new Exception("stack trace"):cause);
            VMLog.info(logCategory, "offset=" + off);
            VMLog.info(logCategory, "length=" + len);
            // Encodes the whole array; off and len are only printed. Any failure, such as an
            // unconfigured VMLog, is swallowed.
            VMLog.info(logCategory, "data:\n\n" + Base64Helper.encode(classFile) + "\n\n");
        } catch (Throwable e) {
        }
    }
}
