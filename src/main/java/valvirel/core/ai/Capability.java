/*
 * A typed key pairing a capability's string id, the interface its implementation is cast to, and
 * whether it is required; instances come only from the package-private required and optional
 * factories, and every field is final.
 */
package valvirel.core.ai;

public final class Capability<T>
{
	static <T> Capability<T> required(String id, Class<T> interfaceClass)
	{
		return make(id, interfaceClass, true);
	}

	static <T> Capability<T> optional(String id, Class<T> interfaceClass)
	{
		return make(id, interfaceClass, false);
	}

	private static <T> Capability<T> make(String id, Class<T> interfaceClass, boolean required)
	{
		return new Capability<>(id, interfaceClass, required);
	}

	private final String id;
	private final Class<T> interfaceClass;
	private final boolean required;

	private Capability(String id, Class<T> interfaceClass, boolean required)
	{
		this.id = id;
		this.interfaceClass = interfaceClass;
		this.required = required;
	}

	public String getId()
	{
		return id;
	}

	public Class<T> getInterfaceClass()
	{
		return interfaceClass;
	}

	public boolean isRequired()
	{
		return required;
	}
}
