package app.popup;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Horizontal rule that centers the main menu on the locator's anchor, clamped into the available
 * bounds.
 */
public final class ClampedXLocateRule implements LocateRule {
    public final PopupLocator locator;

  public ClampedXLocateRule(PopupLocator locator) {
    this.locator = locator;
  }

    @Override
    public void applyLocation(@NonNull LocateState state) {
        // Centers on the locator's own anchor bounds, not on the bounds held by the given state.
        int x = locator.anchorState.anchorBounds.centerX() - (locator.mainMenuWidth / 2);
        if (x < locator.availableBounds.left) {
            // Clamp to the left edge of the available bounds
            x = locator.availableBounds.left;
        }
        // Checked after the left clamp, so when the two conflict the right edge wins until the
        // check below.
        if (x + locator.mainMenuWidth > locator.availableBounds.right) {
            // Clamp to the right edge of the available bounds
            x = locator.availableBounds.right - locator.mainMenuWidth;
        }
        // This can only be true when the menu is wider than the area. For example, available
        // 0..1000 with width 1200 gives x = -100, overflowing 100 on each side.
        if (x < locator.availableBounds.left) {
            // Menu is wider than the available bounds: center it in them
            x = locator.availableBounds.centerX() - (locator.mainMenuWidth / 2);
        }
        // Logging happens only when the debug flag is set, and it has no effect on the result.
        if (PopupLocator.DEBUG) {
            Log.d("PopupMenuLocateHelper", "mMainMenuLocateXRule "
                    + "mAnchor [left " + locator.anchorState.anchorBounds.left
                    + " top " + locator.anchorState.anchorBounds.top
                    + " right " + locator.anchorState.anchorBounds.right
                    + " bottom " + locator.anchorState.anchorBounds.bottom + "] "
                    + "mMainMenuWidth " + locator.mainMenuWidth + " "
                    + "mAvailableBounds [left " + locator.availableBounds.left
                    + " top " + locator.availableBounds.top
                    + " right " + locator.availableBounds.right
                    + " bottom " + locator.availableBounds.bottom + "] "
                    + "result x = " + x);
        }
        // Top and bottom are kept as they are, and the width is forced to mainMenuWidth.
        state.bounds.set(x, state.bounds.top, locator.mainMenuWidth + x, state.bounds.bottom);
    }
}
