/*
 * Places the main menu's left edge so the menu is centered on the anchor, clamped into the
 * available bounds when it fits there; the state's top and bottom are kept as they are.
 */
package app.popup;

import androidx.annotation.NonNull;

/** Rule that centers the main menu horizontally on the anchor. */
public final class CenterXLocateRule implements LocateRule {
    public final PopupLocator locator;

  public CenterXLocateRule(PopupLocator locator) {
    this.locator = locator;
  }

    @Override
    public void applyLocation(@NonNull LocateState state) {
        int left = (state.anchorBounds.centerX() - (locator.mainMenuWidth / 2));
        // Clamping happens only when the menu fits: anchor centerX 500, width 300 and available
        // 0..400 give 350, clamped to 100. A wider menu keeps its anchor-centered position and may
        // overflow.
        if (locator.availableBounds.right - locator.availableBounds.left >= locator.mainMenuWidth) {
            left = Math.min(Math.max(left, locator.availableBounds.left), locator.availableBounds.right - locator.mainMenuWidth);
        }
        state.bounds.set(left, state.bounds.top, locator.mainMenuWidth + left, state.bounds.bottom);
    }
}
