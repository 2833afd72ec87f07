/*
 * Defines how the text value of one option becomes a typed value. Each factory (string, int,
 * boolean, comma list) returns an anonymous subclass whose parse converts user text into T, while
 * the base class holds the short key, a type label and the default. parse returns null for text it
 * rejects, and the caller substitutes the default, as ReloadableOptionKey.parse does. The nested
 * Splitter keeps a cursor across calls while it cuts a list into trimmed, non-empty items.
 */
package valvirel.core.agent.config;

import java.util.ArrayList;
import java.util.List;

abstract class OptionDefinition<T>
{
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private final String propertyKey;
	private final T defaultValue;
	private final String typeLabel;

	public static OptionDefinition<String> string(final String propertyKey, final String defaultValue)
	{
		return new OptionDefinition<String>(propertyKey, "string", defaultValue)
		{
			@Override
			String parse(String valueProvidedByUser)
			{
				return valueProvidedByUser;
			}
		};
	}

	public static OptionDefinition<Integer> integer(final String propertyKey, final Integer defaultValue)
	{
		return new OptionDefinition<Integer>(propertyKey, "int", defaultValue)
		{
			@Override
			Integer parse(String valueProvidedByUser)
			{
				try
				{
					// Integer.decode also accepts hex and leading-zero octal, so "0x10" gives 16
					// and "010" gives 8. Out-of-range or non-numeric text becomes null.
					return Integer.decode(valueProvidedByUser);
				}
				catch (NumberFormatException ignore)
				{
					return null;
				}
			}
		};
	}

	public static OptionDefinition<Boolean> bool(final String propertyKey, final Boolean defaultValue)
	{
		return new OptionDefinition<Boolean>(propertyKey, "boolean", defaultValue)
		{
			@Override
			Boolean parse(String valueProvidedByUser)
			{
				// Only true or false, in any case, is accepted, so "yes" or "1" gives null and the
				// caller falls back to the default.
				if ("true".equalsIgnoreCase(valueProvidedByUser) || "false".equalsIgnoreCase(valueProvidedByUser))
				{
					return Boolean.valueOf(valueProvidedByUser);
				}
				else
				{
					return null;
				}
			}
		};
	}

	public static OptionDefinition<String[]> stringArray(final String propertyKey, final String[] defaultValue)
	{
		return new OptionDefinition<String[]>(propertyKey, "string", defaultValue)
		{
			@Override
			String[] parse(String valueProvidedByUser)
			{
				// A blank list such as " , " still gives an empty result, because Splitter drops
				// every empty item.
				if (valueProvidedByUser.isEmpty())
				{
					return EMPTY_STRING_ARRAY;
				}
				Splitter splitter = new Splitter(valueProvidedByUser);
				return splitter.split();
			}
		};
	}

	/** Splits a comma-separated list; a backslash escapes a comma or another backslash. */
	private static class Splitter
	{
		private final String target;
		private final List<String> result = new ArrayList<>();

		private int nextValueStart;

		private Splitter(String target)
		{
			this.target = target;
		}

		String[] split()
		{
			while (nextValueStart < target.length())
			{
				readNextValue();
			}
			return result.toArray(EMPTY_STRING_ARRAY);
		}

		private void readNextValue()
		{
			StringBuilder value = new StringBuilder();
			for (int nextCharIndex = nextValueStart; nextCharIndex < target.length(); ++nextCharIndex)
			{
				char nextChar = target.charAt(nextCharIndex);
				switch (nextChar)
				{
					// A backslash escapes only a comma or a backslash, so "a\,b,c" gives "a,b" and
					// "c", while in "a\n" the backslash is kept. A trailing lone backslash is kept
					// literally.
					case '\\':
						++nextCharIndex;
						if (nextCharIndex == target.length())
						{
							value.append('\\');
							nextValueStart = nextCharIndex;
							addValue(value.toString());
							return;
						}
						char escapedChar = target.charAt(nextCharIndex);
						if (escapedChar != '\\' && escapedChar != ',')
						{
							value.append('\\');
						}
						value.append(escapedChar);
						break;

					case ',':
						addValue(value.toString());
						// The cursor moves past the comma, so a trailing comma as in "a," ends the
						// loop without adding an empty item.
						nextValueStart = nextCharIndex + 1;
						return;

					default:
						value.append(nextChar);
				}
			}
			nextValueStart = target.length();
			addValue(value.toString());
		}

		private void addValue(String value)
		{
			// Trimming happens after unescaping, so " a , ,b " gives exactly "a" and "b".
			value = value.trim();
			if (value.length() > 0)
			{
				result.add(value);
			}
		}
	}

	private OptionDefinition(String propertyKey, String typeLabel, T defaultValue)
	{
		this.propertyKey = propertyKey;
		this.typeLabel = typeLabel;
		this.defaultValue = defaultValue;
	}

	public final String getShortKey()
	{
		return propertyKey;
	}

	/**
	 * This returns the stored default itself each time, so for String[] every caller gets the same
	 * array.
	 */
	T createDefaultValue()
	{
		return defaultValue;
	}

	final String getTypeLabel()
	{
		return typeLabel;
	}

	abstract T parse(String valueProvidedByUser);
}
