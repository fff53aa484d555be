/*
 * Wraps one boolean that holders can read and overwrite, so a flag can be shared and changed by
 * reference.
 */
package xDB_9_0_1;

/**
 * A mutable boolean variable.
 */
public class MutableBoolean {

  private boolean value;

  public MutableBoolean(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public void setValue(boolean value) {
    this.value = value;
  }
}
