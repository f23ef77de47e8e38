/*
 * Holds the declared Java type and current value of a callable statement output parameter and
 * keeps the two consistent. Assigning a value of another class retypes the holder, and retyping
 * drops any value whose class no longer matches exactly.
 */
package cat.sql;

/**
 * 对应CallableStatement的OutParameter
 *
 * @see    java.sql.CallableStatement#registerOutParameter(int, int)
 * @see    java.sql.CallableStatement#registerOutParameter(int, int, String)
 */
public class DBCallableOutParameter {

  private Class type;

  private Object value = null;

  public DBCallableOutParameter(Class type) {
    setType(type);
  }

  public DBCallableOutParameter(Object value) {
    setValue(value);
  }

  /**
   * 设置OutParameter类型
   */
  public void setType(Class type) {
    // A null type fails here with a NullPointerException.
    if (type == null)
      type.getClass();
    if (value != null && !value.getClass().equals(type))
      value = null;
    this.type = type;
  }

  /**
   * OutParameter类型
   */

  public Class getType() {
    return type;
  }

  /**
   * OutParameter值
   */
  public Object getValue() {
    return value;
  }

  /**
   * 设置OutParameter值
   */
  public void setValue(Object value) {
    if (value != null && !value.getClass().equals(type))
      setType(value.getClass());
    this.value = value;
  }
}
