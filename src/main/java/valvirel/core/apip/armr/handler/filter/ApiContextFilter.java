/*
 * Decides whether a request path is in scope. The three shared constants cover accepting
 * everything, rejecting everything, and accepting any non-null path.
 */
package valvirel.core.apip.armr.handler.filter;

public interface ApiContextFilter {

    boolean accepts(String requestPath);

    ApiContextFilter ACCEPT_ALL = new ApiContextFilter() {

        @Override
        public boolean accepts(String requestPath) {
            return true;
        }
    };

    ApiContextFilter ACCEPT_NONE = new ApiContextFilter() {

        @Override
        public boolean accepts(String requestPath) {
            return false;
        }
    };

    /**
     * Unlike ACCEPT_ALL, this rejects a null path.
     */
    ApiContextFilter ANY_HTTP_CONTEXT = new ApiContextFilter() {

        @Override
        public boolean accepts(String requestPath) {
            return requestPath != null;
        }
    };
}
