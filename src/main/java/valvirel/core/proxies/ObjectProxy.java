package valvirel.core.proxies;

/**
 * Links this object with a generated implementation of the given super type and
 * super interfaces, created through ObjectProxyFactory and resolved in the class
 * loader of the given namespace.
 */
public abstract class ObjectProxy {

	/**
	 * Null is accepted by the factory as meaning no extra interfaces, the same as an empty array.
	 */
	public static final String [] NO_SUPER_INTERFACES = null;

	private final Object impl;


	protected ObjectProxy(Object namespace, String superClassFQCN, String[] superInterfacesFQCN) {
		// The generated instance is built during construction and holds a reference back to this
		// proxy.
		this.impl = ObjectProxyFactory.newProxy(this, namespace, superClassFQCN, superInterfacesFQCN);
	}


	public final Object getImpl() {
		return impl;
	}

}
