/*
 * Places the main menu's top edge so the menu is centered vertically on the anchor, clamped into
 * the available bounds when it fits there; the state's left and right are kept.
 */
package app.popup;

import androidx.annotation.NonNull;

/** Rule that centers the main menu vertically on the anchor. */
public final class CenterYLocateRule implements LocateRule {
    public final PopupLocator locator;

  public CenterYLocateRule(PopupLocator locator) {
    this.locator = locator;
  }

    @Override
    public void applyLocation(@NonNull LocateState state) {
        int top = (state.anchorBounds.centerY() - (locator.mainMenuHeight / 2));
        // Clamping happens only when the menu fits: anchor centerY 600, height 200 and available
        // 0..650 give 500, clamped to 450. A taller menu stays anchor-centered and may overflow.
        if (locator.availableBounds.bottom - locator.availableBounds.top >= locator.mainMenuHeight) {
            top = Math.min(Math.max(top, locator.availableBounds.top), locator.availableBounds.bottom - locator.mainMenuHeight);
        }
        state.bounds.set(state.bounds.left, top, state.bounds.right, locator.mainMenuHeight + top);
    }
}
