/*
 * Reports the boot state through a positive and a negative query.
 */
package valvirel.core.env;

public interface BootCheck {
   boolean isBooted();

   boolean isNotBooted();
}
