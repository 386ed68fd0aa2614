package app.stepper;

import android.view.MotionEvent;
import android.view.View;

public final class StepperTouchDispatcher implements View.OnTouchListener {

  public final LongPressRepeater repeater;

  /**
   * Instantiates a new stepper touch dispatcher.
   *
   * @param longPressRepeater the long press repeater
   */
  public StepperTouchDispatcher(LongPressRepeater longPressRepeater) {
    repeater = longPressRepeater;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if (repeater.touchListener != null) {
      // The extra listener sees every event first, and its return value is ignored.
      repeater.touchListener.onTouch(v, event);
    }

    repeater.gestureDetector.onTouchEvent(event);

    // Stop the long-press repetition once the touch ends.
    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
      repeater.handler.removeMessages(2);
    }

    // The event is always consumed, so the view's own click handling never runs.
    return true;
  }
}
