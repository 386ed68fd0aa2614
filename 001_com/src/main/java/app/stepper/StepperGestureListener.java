/*
 * Turns gestures on the repeater's view into messages for its handler. A tap sends 1 for a single
 * callback run, and a long press sends 2 to start the repeating run.
 */
package app.stepper;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class StepperGestureListener extends GestureDetector.SimpleOnGestureListener {

  public final LongPressRepeater repeater;

  /**
   * Instantiates a new stepper gesture listener.
   *
   * @param longPressRepeater the long press repeater
   */
  public StepperGestureListener(LongPressRepeater longPressRepeater) {
    super();
    repeater = longPressRepeater;
  }

  @Override
  public final boolean onSingleTapUp(MotionEvent e) {
    repeater.handler.sendEmptyMessage(1);
    // Returning true marks the tap as handled.
    return true;
  }

  @Override
  public final void onLongPress(MotionEvent e) {
    super.onLongPress(e);
    repeater.handler.sendEmptyMessage(2);
  }
}
