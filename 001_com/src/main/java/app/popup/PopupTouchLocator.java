package app.popup;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import util.AccessibilityUtils;

/**
 * Records the last touch-down location on the anchor view and reports it to the callback on click.
 */
public final class PopupTouchLocator {

    /**
     * Callback interface for popup position events.
     */
    public interface PositionCallback {
        void onClickAt(View view, int x, int y);
    }

    public final View anchorView;
    public final PositionCallback callback;
    /**
     * Holds view-local coordinates of the latest touch-down. While it is still (0, 0), it counts
     * as never recorded.
     */
    public final float[] lastTouchXY = new float[2]; // x, y

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only touch-down is recorded, so a press that drifts before release still reports
            // where it began.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchXY[0] = event.getX();
                lastTouchXY[1] = event.getY();
            }
            // The touch is not consumed, so the view's normal click handling still reaches the
            // click listener.
            return false;
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Use the view's center when the touch position is not to be used or was never recorded.
            if (AccessibilityUtils.isAccessibilityEnabled(view.getContext())
                    || (lastTouchXY[0] == 0 && lastTouchXY[1] == 0)) {
                // Integer halves, so a 201 by 48 view gives (100, 24).
                callback.onClickAt(view, view.getWidth() / 2, view.getHeight() / 2);
            } else {
                // Rounded to the nearest pixel, so 12.5 becomes 13.
                callback.onClickAt(view, Math.round(lastTouchXY[0]), Math.round(lastTouchXY[1]));
            }
        }
    };

    public PopupTouchLocator(View view, PositionCallback positionCallback) {
        anchorView = view;
        callback = positionCallback;
    }

    /**
     * Registers the locator's touch and click listeners on the anchor view, replacing any
     * listeners previously bound to it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attach() {
        // The touch listener never calls performClick itself, hence the lint suppression. Clicks
        // arrive through the click listener instead.
        anchorView.setOnTouchListener(touchListener);
        anchorView.setOnClickListener(clickListener);
    }
}
