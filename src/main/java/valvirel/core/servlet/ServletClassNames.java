/*
 * Builds the fully qualified ServletInputStream class name from the servlet API version's
 * namespace prefix.
 */
package valvirel.core.servlet;

import valvirel.core.env.ServletApiVersion;

abstract class ServletClassNames {

    static String servletInputStreamFqn(ServletApiVersion servletApiVersion) {
        return servletApiVersion.namespacePrefix + ".servlet.ServletInputStream";
    }
}
