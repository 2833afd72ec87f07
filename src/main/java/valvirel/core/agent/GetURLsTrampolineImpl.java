/*
 * Filters what URLClassLoader.getURLs reports: getURLsImpl hands the URLs to the shared
 * ClassPathSanitizer, which drops those of files in the agent home.
 */
package valvirel.core.agent;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.trampolines.GetURLsTrampoline;

/**
 * Leaves the agent's own files out of the URLs that URLClassLoader.getURLs returns.
 */
public final class GetURLsTrampolineImpl extends GetURLsTrampoline {

    private final String agentHome;
    private final ClassPathSanitizer classPathSanitizer;

    public GetURLsTrampolineImpl(String agentHome, ClassPathSanitizer classPathSanitizer) {
        this.agentHome = agentHome;
        this.classPathSanitizer = classPathSanitizer;
    }

    @Override
    protected URL[] getURLsImpl(URLClassLoader loader, URL[] urls) {
        // The same array comes back when hiding is off or when no URL lies in the agent home.
        return classPathSanitizer.stripAgentFromURLs(agentHome, urls);
    }
}
