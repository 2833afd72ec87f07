/*
 * Records, for each option key constant on a class, the key, whether it is @Deprecated and its
 * feature group. discoverConstants walks the public fields reflectively, keeps those that pass
 * isValidOption, reads each static value and builds one descriptor per field.
 */
package valvirel.core.agent.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.config.FlagFeature;
import valvirel.core.config.FlagInfo;

public final class OptionDescriptor
{
	private final OptionKey<?, ?> key;
	private final boolean deprecated;
	private final FlagFeature feature;

	OptionDescriptor(OptionKey<?, ?> key, boolean deprecated, FlagFeature feature)
	{
		this.key = key;
		this.deprecated = deprecated;
		this.feature = feature;
	}

	OptionKey<?, ?> getOptionKey()
	{
		return key;
	}

	boolean isDeprecated()
	{
		return deprecated;
	}

	FlagFeature getFeature()
	{
		return feature;
	}

	public static Collection<OptionDescriptor> discoverConstants(Class<?> target)
	{
		Collection<OptionDescriptor> result = new ArrayList<>();
		for (Field field : target.getFields())
		{
			if (OptionDescriptor.isValidOption(field))
			{
				OptionKey<?, ?> key;
				try
				{
					key = (OptionKey<?, ?>) field.get(null);
				}
				catch (IllegalAccessException e)
				{
					// A field that cannot be read is skipped rather than stopping discovery.
					continue;
				}
				boolean isDeprecated = field.getAnnotation(Deprecated.class) != null;
				FlagInfo flagInfo = field.getAnnotation(FlagInfo.class);
				// A field without FlagInfo is assigned AGENT.
				FlagFeature flagFeature = (flagInfo == null ? FlagFeature.AGENT : flagInfo.feature());
				result.add(new OptionDescriptor(key, isDeprecated, flagFeature));
			}
		}
		return result;
	}

	private static boolean isValidOption(final Field field)
	{
		int modifiers = field.getModifiers();
		if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
		{
			return OptionKey.class.isAssignableFrom(field.getType());
		}
		return false;
	}
}
