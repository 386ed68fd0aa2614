package app.stepper;

import java.util.Observable;

public final class BoundedValue extends Observable {

  public int value;

  public int max = 9999;

  public int min = -999;

  /**
   * Sets the value, clamped to the range, and notifies observers with the previous value.
   *
   * @param value the new value
   */
  public final void setValue(int value) {
    // With the defaults, 12000 becomes 9999 and -5000 becomes -999.
    value = Math.min(Math.max(value, min), max);
    int i = this.value;
    this.value = value;
    // Observers are notified even when the value did not change.
    setChanged();
    notifyObservers(Integer.valueOf(i));
  }
}
