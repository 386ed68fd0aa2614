/*
 * Shifts the state's bounds by the locator's offsets, then clamps them into the available area
 * without changing their size.
 */
package app.popup;

import android.graphics.Rect;

/** Rule that applies the locator's offsets and clamps the bounds into the available area. */
public final class TopLocateRule implements LocateRule {
    public final PopupLocator locator;

  public TopLocateRule(PopupLocator locator) {
    this.locator = locator;
  }

    @Override
    public void applyLocation(LocateState state) {
        // The offsets are also recorded on the state.
        state.offsetX = locator.offsetX;
        state.offsetY = locator.offsetY;
        Rect availableBounds = locator.availableBounds;
        int left = state.bounds.left + state.offsetX;
        int top = state.bounds.top + locator.offsetY;
        // Clamping keeps the size: with left 10, width 200, offsetX 30 and available 0..220, left
        // becomes 40, then min(40, 20) gives 20. When the bounds exceed the area, min applies
        // last, so the right or bottom edge wins.
        left = Math.min(Math.max(availableBounds.left, left), availableBounds.right - state.bounds.width());
        top = Math.min(Math.max(availableBounds.top, top), availableBounds.bottom - state.bounds.height());
        state.bounds.set(left, top, state.bounds.width() + left, state.bounds.height() + top);
    }
}
