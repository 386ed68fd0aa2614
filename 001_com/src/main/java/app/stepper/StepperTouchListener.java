/*
 * Mirrors touch state into the controller: pressed on down, and released on up or cancel.
 */
package app.stepper;

import android.view.MotionEvent;
import android.view.View;

import app.press.StepperController;

public final class StepperTouchListener implements View.OnTouchListener {

  public final StepperController controller;

  /**
   * Instantiates a new stepper touch listener.
   *
   * @param stepperController the stepper controller
   */
  public StepperTouchListener(StepperController stepperController) {
    controller = stepperController;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      controller.setPressed(true);
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      controller.setPressed(false);
    }
    // Returning false leaves the event unconsumed, so the view's own touch handling still runs
    // after this listener.
    return false;
  }
}
