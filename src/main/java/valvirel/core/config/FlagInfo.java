package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used as annotation for flag fields to indicate which feature those flags are applicable to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FlagInfo
{
    /**
     * The feature this flag applies to, readable at runtime through reflection on the field.
     */
    FlagFeature feature();
}
