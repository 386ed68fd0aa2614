package app.stepper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;

/**
 * Turns taps and long presses on one view into runs of a callback. It replaces the view's touch
 * listener with its own dispatcher.
 */
public final class LongPressRepeater {

  public RepeatHandler handler;

  public final GestureDetectorCompat gestureDetector;

  public Runnable callback;

  public View.OnTouchListener touchListener;

  public View view;

  /** 
   * Instantiates a new long press repeater.
   *
   * @param imageView the image view
   * @param runnable the runnable
   */
  public LongPressRepeater(ImageView imageView, Runnable runnable) {
    view = imageView;
    callback = runnable;
    // With the main looper, the callback runs on the UI thread whichever thread builds this.
    handler = new RepeatHandler(Looper.getMainLooper());
    StepperGestureListener gestureListener = new StepperGestureListener(this);
    gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
    view.setOnTouchListener(new StepperTouchDispatcher(this));
  }

  /**
   * Release.
   */
  public final void release() {
    // Pending messages are dropped first because handleMessage reads the callback and view that
    // are nulled below.
    handler.removeCallbacksAndMessages(null);
    handler = null;
    if (view != null) {
      view.setOnTouchListener(null);
      view.removeCallbacks(callback);
      view = null;
    }
    callback = null;
    touchListener = null;
  }

  /**
   * Sets the on touch listener.
   *
   * @param listener the new on touch listener
   */
  public void setOnTouchListener(View.OnTouchListener listener) {
    // Called before gesture detection on every event. Pass null to remove it.
    touchListener = listener;
  }

  /**
   * Runs the callback once for a tap (1) and repeatedly every 100 ms for a long press (2).
   */
  public final class RepeatHandler extends Handler {

    /**
     * Instantiates a new repeat handler.
     *
     * @param looper the looper
     */
    public RepeatHandler(@NonNull Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          callback.run();
          break;
        case 2:
          // A disabled view queues no next message, which ends the repetition.
          if (view.isEnabled()) {
            callback.run();
            sendEmptyMessageDelayed(2, 100L);
          }
          break;
        default:
          break;
      }
    }
  }
}
