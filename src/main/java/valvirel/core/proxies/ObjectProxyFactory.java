/*
 * Builds, caches and instantiates generated classes that extend a given super type and interfaces
 * under a namespace's class loader. newProxy tries the most recent ProxyImpl, then a name-keyed
 * chain. Only after both miss does it load the types and call lookupProxy, which checks a
 * class-keyed chain before generating and defining bytecode under the class lock. Each ProxyImpl
 * keeps the loader, the types, the generated class and the offset of its back-reference field.
 * Instances are made without a constructor, and that field is set to the calling ObjectProxy.
 * Cache entries chain through next, since one key can match several loaders or interface sets.
 */
package valvirel.core.proxies;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

final class ObjectProxyFactory {

	/**
	 * Keyed by the super type name exactly as the caller spelled it, with slashes or dots.
	 */
	private static ConcurrentHashMap<String, ProxyImpl> PREV_PROXIES_BY_NAME;
	private static ConcurrentHashMap<Class, ProxyImpl> PREV_PROXIES_BY_CLASS;
	/**
	 * Single-entry cache for repeated requests of the same shape. It is updated when a chain
	 * lookup or a new definition succeeds.
	 */
	private static ProxyImpl lastImpl;


	static final class ProxyImpl {
		private final ClassLoader loader;
		private final Class superType;
		private final Class [] superInterfaces;
		private final Class implType;
		private final long proxyFieldOffset;
		/**
		 * Points to the entry previously stored under the same map key, forming the chain the
		 * lookups walk.
		 */
		ProxyImpl next;


		private ProxyImpl(ClassLoader loader, Class superType, Class [] superInterfaces, Class implType, long proxyFieldOffset) {
			this.loader = loader;
			this.superType = superType;
			this.superInterfaces = superInterfaces;
			this.implType = implType;
			this.proxyFieldOffset = proxyFieldOffset;
		}


		/**
		 * Lets ProxyLoader resolve the proxy's own types to the exact Class objects it was built
		 * from; null defers to the parent loader.
		 */
		private Class loadClass(String name) {
			if(name.equals(superType.getName())) {
				return superType;
			}
			if(name.equals(implType.getName())) {
				return implType;
			}
			if(superInterfaces != null) {
				for(Class iface : superInterfaces) {
					if(name.equals(iface.getName())) {
						return iface;
					}
				}
			}

			return null;
		}

		private boolean equals(ClassLoader loader, Class superType, Class [] superInterfaces) {
			return this.loader == loader && this.superType == superType && equals(this.superInterfaces, superInterfaces);
		}

		/**
		 * Treats null and an empty array alike as no interfaces; otherwise the same Class objects
		 * must appear in the same order.
		 */
		private static boolean equals(Class [] classes1, Class [] classes2) {
			if(classes1 == null) {
				return classes2 == null || classes2.length == 0;
			}

			if(classes2 == null || classes1.length != classes2.length) {
				return false;
			}

			for(int i = 0; i < classes1.length; i++) {
				if(classes1[i] != classes2[i]) {
					return false;
				}
			}

			return true;
		}

		private static boolean equals(Class [] classes, String [] classesFQCNs) {
			if(classes == null) {
				return classesFQCNs == null || classesFQCNs.length == 0;
			}

			if(classesFQCNs == null || classes.length != classesFQCNs.length) {
				return false;
			}

			for(int i = 0; i < classes.length; i++) {
				if(!equalsFQCN(classes[i].getName(), classesFQCNs[i])) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Treats '.' and '/' as equal, so "a.b.C" matches "a/b/C"; a length difference or any
		 * other differing character fails.
		 */
		private static boolean equalsFQCN(String fqcn1, String fqcn2) {
			int len = fqcn1.length();
			if(fqcn2.length() != len) {
				return false;
			}

			for(int i = 0; i < len; i++) {
				char c1 = fqcn1.charAt(i);
				char c2 = fqcn2.charAt(i);

				if(c1 != c2 && (c1 != '.' && c1 != '/' || (c2 != '.' && c2 != '/'))) {
					return false;
				}
			}

			return true;
		}

		private boolean equals(ClassLoader loader, String superTypeFQCN, String [] superInterfacesFQCNs) {
			return this.loader == loader && equalsFQCN(this.superType.getName(), superTypeFQCN) && equals(this.superInterfaces, superInterfacesFQCNs);
		}
	}


	/**
	 * The new entry becomes the chain head and keeps the displaced one as next, so earlier
	 * registrations stay reachable.
	 */
	private static synchronized void addProxyByLookup(String fqcn, ProxyImpl impl) {
		if(PREV_PROXIES_BY_NAME == null) {
			PREV_PROXIES_BY_NAME = new ConcurrentHashMap<>();
		}

		ProxyImpl prevImpl = PREV_PROXIES_BY_NAME.put(fqcn, impl);
		if(prevImpl != null) {
			impl.next = prevImpl;
		}
	}

	static Object newProxy(ObjectProxy proxy, Object namespace, String superTypeFQCN, String [] superInterfacesFQCNs) {
		ClassLoader loader = getClassLoaderForNamespace(namespace);

		// A stale or mismatching value just falls through to the slower lookups below.
		ProxyImpl impl = lastImpl;
		if(impl != null && impl.equals(loader, superTypeFQCN, superInterfacesFQCNs)) {
			return newProxyInstance(proxy, impl);
		}

		if(PREV_PROXIES_BY_NAME != null) {
			impl = PREV_PROXIES_BY_NAME.get(superTypeFQCN);
			while(impl != null) {
				if(impl.equals(loader, superTypeFQCN, superInterfacesFQCNs)) {
					lastImpl = impl;
					return newProxyInstance(proxy, impl);
				}
				impl = impl.next;
			}
		}

		return newProxyByLookup(proxy, loader, superTypeFQCN, superInterfacesFQCNs);
	}

	private static ClassLoader getClassLoaderForNamespace(Object namespace) {
		// A null namespace yields a null loader, which Class.forName treats as the bootstrap
		// loader.
		if(namespace == null || (namespace instanceof ClassLoader)) {
			return (ClassLoader)namespace;
		}
		if(namespace instanceof Class) {
			return ((Class)namespace).getClassLoader();
		}

		return namespace.getClass().getClassLoader();
	}

	private static Object newProxyByLookup(ObjectProxy proxy, ClassLoader loader, String superTypeFQCN, String [] superInterfacesFQCNs) {
		try {
			// Loads without running static initializers; slashes become dots because forName
			// expects binary names.
			Class superType = Class.forName(superTypeFQCN.replace('/', '.'), false, loader);
			Class [] superInterfaces = null;

			if(superInterfacesFQCNs != null) {
				superInterfaces = new Class[superInterfacesFQCNs.length];
				for(int i = 0; i < superInterfacesFQCNs.length; i++) {
					superInterfaces[i] = Class.forName(superInterfacesFQCNs[i].replace('/', '.'), false, loader);
				}
			}

			ProxyImpl impl = lookupProxy(proxy, loader, superType, superInterfaces);
			// Registered under the caller's original spelling, so a later request with the same
			// string hits the name chain.
			addProxyByLookup(superTypeFQCN, impl);

			return newProxyInstance(proxy, impl);
		} catch(ClassNotFoundException missing) {
			BuiltInSelfTest.REFLECTION.failIfEnabled(missing);
			throw new UnsupportedOperationException("Unable to load object proxy for " + superTypeFQCN);
		}
	}

	private static Object newProxyInstance(ObjectProxy proxy, ProxyImpl impl) {
		// Creates the object through UnsafeUtils rather than a constructor, then writes the
		// ObjectProxy back-reference at the offset recorded when the class was defined.
		Object newed = UnsafeUtils.allocateInstance(impl.implType);
		UnsafeUtils.putObject(newed, impl.proxyFieldOffset, proxy);

		return newed;
	}

	private static ProxyImpl lookupProxy(ObjectProxy proxy, ClassLoader loader, Class superType, Class [] superInterfaces) {
		// makeProxy repeats this check under the lock, because another thread may define the same
		// proxy in between.
		ProxyImpl impl = getProxyImpl(loader, superType, superInterfaces);
		if(impl == null) {
			impl = makeProxy(proxy, loader, superType, superInterfaces);
		}

		lastImpl = impl;
		return impl;
	}

	private static ProxyImpl getProxyImpl(ClassLoader loader, Class superType, Class[] superInterfaces) {
		if(PREV_PROXIES_BY_CLASS != null) {
			ProxyImpl impl = PREV_PROXIES_BY_CLASS.get(superType);

			while(impl != null) {
				if(impl.equals(loader, superType, superInterfaces)) {
					return impl;
				}
				impl = impl.next;
			}
		}

		return null;
	}

	private static synchronized ProxyImpl makeProxy(ObjectProxy proxy, ClassLoader loader, Class superType, Class [] superInterfaces) {
		ProxyImpl impl = getProxyImpl(loader, superType, superInterfaces);
		if(impl == null) {
			try {
				ObjectProxyGenerator generator = new ObjectProxyGenerator(loader, superType, superInterfaces, proxy);
				return injectProxy(loader, superType, superInterfaces, proxy, generator);
			} catch(Throwable failed) {
				BuiltInSelfTest.REFLECTION.failIfEnabled(failed);
				throw new UnsupportedOperationException("Object proxy generator failed for type '" + superType.getName() + "'");
			}
		}

		return impl;
	}

	private static synchronized ProxyImpl injectProxy(
		ClassLoader loader,
		Class superType,
		Class [] superInterfaces,
		ObjectProxy proxy,
		ObjectProxyGenerator generator
	) throws Exception {
		String name = generator.getProxyName();
		byte [] code = generator.getProxyCode();

		// Each proxy gets its own child ProxyLoader. The ProxyImpl records the parent rather than
		// this loader, so later lookups match on the namespace loader.
		ProxyImpl proxyImpl = new ProxyLoader(loader, proxy).defineProxy(name, code, superType, superInterfaces, generator.getProxyField());
		if(PREV_PROXIES_BY_CLASS == null) {
			PREV_PROXIES_BY_CLASS = new ConcurrentHashMap<>();
		}

		ProxyImpl prevImpl = PREV_PROXIES_BY_CLASS.put(superType, proxyImpl);
		if(prevImpl != null) {
			proxyImpl.next = prevImpl;
		}

		return proxyImpl;
	}


	/**
	 * Defines one generated class and answers for ObjectProxy, ObjectProxyImpl, the caller's proxy
	 * subclass and the proxy's types before asking the parent. This makes the generated code link
	 * to the same Class objects.
	 */
	private static final class ProxyLoader extends ClassLoader implements ValvirelClassLoader {
		private final ObjectProxy proxy;
		private ProxyImpl proxyImpl;


		private ProxyLoader(ClassLoader parent, ObjectProxy proxy) {
			super(parent);
			this.proxy = proxy;
		}


		@Override
		public Class loadClass(String name) throws ClassNotFoundException {
			return loadClass(name, false);
		}

		@Override
		public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if(name.equals(ObjectProxy.class.getName())) {
				return ObjectProxy.class;
			}
			if(name.equals(ObjectProxyImpl.class.getName())) {
				return ObjectProxyImpl.class;
			}
			if(name.equals(proxy.getClass().getName())) {
				return proxy.getClass();
			}
			if(proxyImpl != null) {
				Class clazz = proxyImpl.loadClass(name);
				if(clazz != null) {
					return clazz;
				}
			}

			return super.loadClass(name, resolve);
		}

		private ProxyImpl defineProxy(String name, byte [] code, Class superType, Class[] superInterfaces, String proxyFieldName) throws Exception {
			// One loader defines at most one proxy; a second call is refused.
			if(proxyImpl != null) {
				throw new UnsupportedOperationException();
			}

			name = name.replace('/', '.');
			Class proxyClass = super.defineClass(name, code, 0, code.length);
			Field proxyField = proxyClass.getDeclaredField(proxyFieldName);

			// The field offset is computed once here and reused for every instance of this class.
			proxyImpl = new ProxyImpl(getParent(), superType, superInterfaces, proxyClass, UnsafeUtils.objectFieldOffset(proxyField));
			return proxyImpl;
		}
	}

}
