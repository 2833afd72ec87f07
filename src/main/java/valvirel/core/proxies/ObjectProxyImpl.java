/*
 * Implemented by every generated proxy class, so code holding a proxy can reach the ObjectProxy
 * its calls forward to.
 */
package valvirel.core.proxies;

public interface ObjectProxyImpl
{
    public ObjectProxy getProxy();
}
