package valvirel.core.env;

/**
 * Marks the class loaders that belong to the agent, so that their classes are never treated as
 * application classes.
 */
public interface ValvirelClassLoader {
}
