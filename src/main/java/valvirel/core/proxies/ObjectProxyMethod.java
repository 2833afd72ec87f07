/*
 * Marks methods the proxy generator forwards to, kept at runtime for reflection; an empty value
 * forwards the method under its own name and descriptor.
 */
package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectProxyMethod
{
    String[] value() default {};
}
