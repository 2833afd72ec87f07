package valvirel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.filesystem.PathTraversalRuleStorage;

/**
 * Defines the protection service which provides file-protection rules information.
 */
public interface FileProtectionService {

    /**
     * Provides the path traversal rule.
     */
    PathTraversalRuleStorage getPathTraversalRuleStorage();

    /**
     * @return Returns true if this File may be read by this service configuration.
     *
     * @param path the absolute path
     */
    boolean canReadFrom(String path);

    /**
     * @return Returns true if this File may be read by this service configuration.
     *
     * @param file the File to be read
     */
    boolean canReadFrom(File file);

    /**
     * @return Returns true if this File may be written by this service configuration.
     *
     * @param path the absolute path
     */
    boolean canWriteTo(String path);

    /**
     * @return Returns true if this File may be written by this service configuration.
     *
     * @param file the File to be written
     */
    boolean canWriteTo(File file);

    /**
     * Checks the read and write access to the given files.
     * @param readTargets IN parameter. Target which may be read.
     * @param writeTargets IN parameter. Target which may be written.
     * @throws IOException In case of the violating the rule has occurred, this exception will be thrown.
     */
    void checkFileReadAndWriteRule(final List<File> readTargets, final List<File> writeTargets) throws IOException;
}
