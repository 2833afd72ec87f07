/*
 * Finds the jar this class was loaded from by turning its own .class resource URL into a file
 * path. It then opens that jar and returns the Implementation-Version value from the main section
 * of its manifest, or an empty string when the class was not loaded through a jar:file: URL.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Helper class that reads attributes from the manifest of the JAR containing this class.
 * 
 *
 */
public final class JarManifestHelper
{
    public static String getImplementationVersion() throws IOException
    {
    	final Class<?> clazz = JarManifestHelper.class;
    	String className = clazz.getName();
    	// This locates this class's own .class resource. Inside a jar the URL looks like
    	// "jar:file:/x/a.jar!/valvirel/core/env/JarManifestHelper.class".
    	URL url = clazz.getResource('/' + className.replace('.', '/') + ".class");
    	String urlString = url.toString();
    	// Classes loaded from a directory or through another URL scheme have a different prefix
    	// and yield "".
    	if (urlString.startsWith(JAR_FILE_URL_PREFIX) == false)
    		return "";
    	String pathToJar = urlString.substring(JAR_FILE_URL_PREFIX.length(), urlString.lastIndexOf('!'));
    	// URLDecoder turns '+' into a space, so literal plus signs are escaped first to survive
    	// decoding.
    	pathToJar = URLDecoder.decode(pathToJar.replace("+", "%2B"), "UTF-8");
    	Manifest manifest = getManifest(new File(pathToJar));
        return manifest.getMainAttributes().getValue(MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION);
    }

    //----------------------------------------------------------
    // Implementation
    //----------------------------------------------------------
    
    private static Manifest getManifest(File jar) throws IOException {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            return manifest;
        } finally {
            // Closes the jar whether reading the manifest succeeded or threw.
            if (jarFile != null)
                jarFile.close();
        }
    }

    private static final String JAR_FILE_URL_PREFIX = "jar:file:";
    private static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION = "Implementation-Version";
}
