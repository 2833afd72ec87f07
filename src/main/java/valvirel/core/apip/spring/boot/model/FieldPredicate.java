/*
 * Models header or request-parameter conditions of a route as immutable data: two variants hold a
 * field name and a value, and two hold a set of field names. The classes only carry values;
 * ModelWriter turns each variant into a short text form such as "a=1", "a!=1", "a" or "!a".
 */
package valvirel.core.apip.spring.boot.model;

import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

public abstract class FieldPredicate {
  
  /**
   * Package-private, so only classes in this package can subclass it.
   */
  FieldPredicate() {}
  
  /**
   * Pairs a field name with a value and is written as name=value.
   */
  public static final class HaveMatchingValue extends FieldPredicate {
    private final String fieldName;
    private final String value;

    public HaveMatchingValue(String fieldName, String value) {
      this.fieldName = fieldName;
      this.value = value;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      BuiltInSelfTest.TO_STRING.failIfEnabled();
      
      return "HaveMatchingValue [fieldName=" +
        fieldName +
        ", value=" +
        value +
        "]";
    }
  }
  
  /**
   * Written as name!=value, e.g. "x" and "1" give "x!=1".
   */
  public static final class HaveDifferentValue extends FieldPredicate {
    private final String fieldName;
    private final String value;

    public HaveDifferentValue(String fieldName, String value) {
      this.fieldName = fieldName;
      this.value = value;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      BuiltInSelfTest.TO_STRING.failIfEnabled();
      
      return "HaveDifferentValue [fieldName=" +
        fieldName +
        ", value=" +
        value +
        "]";
    }
  }
  
  public static final class HaveOneOf extends FieldPredicate {
    /**
     * The set is stored as passed and returned by the getter, so later changes to the caller's set
     * show through here.
     */
    private final Set<String> satisfyingFields;

    public HaveOneOf(Set<String> satisfyingFields) {
      this.satisfyingFields = satisfyingFields;
    }

    public Set<String> getSatisfyingFields() {
      return satisfyingFields;
    }

    @Override
    public String toString() {
      BuiltInSelfTest.TO_STRING.failIfEnabled();
      
      return "HaveOneOf [satisfyingFields=" +
        satisfyingFields +
        "]";
    }
  }
  
  /**
   * Written with a leading "!", e.g. {"a"} gives "!a" and {"a","b"} gives "!(a,b)".
   */
  public static final class HaveNoneOf extends FieldPredicate {
    private final Set<String> satisfyingFields;

    public HaveNoneOf(Set<String> satisfyingFields) {
      this.satisfyingFields = satisfyingFields;
    }

    public Set<String> getSatisfyingFields() {
      return satisfyingFields;
    }

    @Override
    public String toString() {
      BuiltInSelfTest.TO_STRING.failIfEnabled();
      
      return "HaveNoneOf [satisfyingFields=" +
        satisfyingFields +
        "]";
    }
    
  }  
}
