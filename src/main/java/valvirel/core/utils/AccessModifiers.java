/*
 * Constant int masks named per declaration kind; CLASS_MODIFIERS and CLASS_OR_INTERFACE_MODIFIERS
 * hold the same value.
 */
package valvirel.core.utils;

public class AccessModifiers {

  public static final int CLASS_MODIFIERS = 3101;

  public static final int INTERFACE_MODIFIERS = 3085;

  public static final int CONSTRUCTOR_MODIFIERS = 7;

  public static final int METHOD_MODIFIERS = 3391;

  public static final int FIELD_MODIFIERS = 223;

  public static final int PARAMETER_MODIFIERS = 16;

  public static final int CLASS_OR_INTERFACE_MODIFIERS = 3101;

}
