/*
 * Builds an AgentInterfaceSpi from a map that a holder class returns from a static no-argument
 * method found by name. getSpi copies each listed capability out of that map. An entry that
 * already implements the capability interface is cast; otherwise it is wrapped in a
 * java.lang.reflect.Proxy whose handler forwards each call to the public method of the same name
 * and parameter types on the entry. A missing required entry, a missing method or any thrown error
 * goes to BuiltInSelfTest.REFLECTION.failIfEnabled, and an exception makes getSpi return null.
 * Later lookups are plain map reads.
 */
package valvirel.core.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.logging.BuiltInSelfTest;

public final class ReflectiveAgentInterfaceSpi implements AgentInterfaceSpi
{
	private static final String PORTAL_CAPABILITY_HOLDER_CLASS_NAME = "oceanic.ai.CapabilityContainer";
	private static final String PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME = "getCapabilities";

	private final Map<String, Object> instances;

	private ReflectiveAgentInterfaceSpi(Map<String, Object> instances)
	{
		this.instances = instances;
	}

	@Override
	public <T> T getCapability(Capability<T> capability)
	{
		// An id never stored and an id stored with null both give null, because Class.cast passes
		// null through.
		Object impl = instances.get(capability.getId());
		return capability.getInterfaceClass().cast(impl);
	}

	public static AgentInterfaceSpi getOceanicAgentSpi()
	{
		return getSpi(PORTAL_CAPABILITY_HOLDER_CLASS_NAME, PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME);
	}

	public static AgentInterfaceSpi getSpi(String holderClassName, String accessorMethodName)
	{
		return getSpi(holderClassName, accessorMethodName, Capabilities.ALL_CAPABILITIES);
	}

	static AgentInterfaceSpi getSpi(String holderClassName, String accessorMethodName, List<Capability<?>> supportedCapabilities)
	{
		try
		{
			Class<?> holder = Class.forName(holderClassName);
			Method accessor = holder.getMethod(accessorMethodName);
			@SuppressWarnings("unchecked")
			Map<String, Object> instances = (Map<String, Object>)accessor.invoke(null);

			Map<String, Object> impls = new HashMap<>();
			// Only the listed capabilities are copied, so extra ids in the holder's map are
			// ignored.
			for (Capability<?> cap : supportedCapabilities)
			{
				Object impl = instances.get(cap.getId());
				if (impl != null)
				{
					impls.put(cap.getId(), mirrorize(impl, cap.getInterfaceClass()));
				}
				else
				{
					if (cap.isRequired())
					{
						// A missing required capability is reported but gets no entry, so later
						// lookups of it return null.
						BuiltInSelfTest.REFLECTION.failIfEnabled("Missing implementation of the " + cap.getId() + " capability");
					}
					else
					{
						impls.put(cap.getId(), null);
					}
				}
			}

			return new ReflectiveAgentInterfaceSpi(impls);
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.REFLECTION.failIfEnabled(e);
			return null;
		}
	}

	private static <T> T mirrorize(Object impl, Class<T> interfaceClass)
	{
		// Wraps an implementation of a structurally matching interface in a proxy of the requested interface
		try
		{
			if (interfaceClass.isInstance(impl))
			{
				// Already implements the requested interface
				return interfaceClass.cast(impl);
			}

			// Copy method based relationships through reflection
			Class<?> instanceClass = impl.getClass();

			// Map of Interface Method and Base Instance Method
			Map<Method, Method> interfaceToInstance = new HashMap<Method, Method>();

			for (Method toProxy : interfaceClass.getMethods())
			{
				Method target;
				try
				{
					// getMethod finds only public methods with exactly the same name and parameter
					// types, and it does not compare return types. For example, an interface
					// method log(String) is matched by a public log(String) on the implementation
					// even when that class implements a different interface of the same shape.
					target = instanceClass.getMethod(toProxy.getName(), toProxy.getParameterTypes());
				}
				catch (NoSuchMethodException e)
				{
					String message = "Can't implement " + interfaceClass + " by an instance of " + instanceClass + " : missing the " + toProxy + " method";
					BuiltInSelfTest.REFLECTION.failIfEnabled(message);
					return null;
				}

				interfaceToInstance.put(toProxy, target);
			}

			// Copy methods from Object class
			for (Method toProxy : Object.class.getMethods())
			{
				Method target;
				try
				{
					target = instanceClass.getMethod(toProxy.getName(), toProxy.getParameterTypes());
				}
				catch (NoSuchMethodException e)
				{
					String message = "Something strange happened: Object of the class " + instanceClass + " miss the Object's method " + toProxy;
					BuiltInSelfTest.REFLECTION.failIfEnabled(message);
					return null;
				}

				interfaceToInstance.put(toProxy, target);
			}
			InvocationHandler callHandler = new StructuralInheritanceProxy(impl, interfaceToInstance);
			Object proxyObj = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] {interfaceClass}, callHandler);
			return interfaceClass.cast(proxyObj);
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.REFLECTION.failIfEnabled(t);
			return null;
		}
	}

	private static final class StructuralInheritanceProxy implements InvocationHandler
	{
		private Object instance;
		private final Map<Method, Method> interfaceToInstance;

		StructuralInheritanceProxy(Object instance, Map<Method, Method> interfaceToInstance)
		{
			this.interfaceToInstance = interfaceToInstance;
			this.instance = instance;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The Method the proxy passes in is the interface's own Method or Object's, which is
			// why the map is keyed by those objects.
			Method target = interfaceToInstance.get(method);
			return target.invoke(instance, args);
		}
	}
}
