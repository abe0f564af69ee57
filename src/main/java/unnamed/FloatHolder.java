/*
 * Mutable holder for one float, read and written directly or through the accessors.
 */
package unnamed;

public class FloatHolder {
  public float value;

  public float getValue() {
    return value;
  }

  public void setValue(float value) {
    this.value = value;
  }
}
