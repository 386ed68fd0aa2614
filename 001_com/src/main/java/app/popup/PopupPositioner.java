/*
 * Places the popup rectangle next to its anchor, flipping sides horizontally when the popup would
 * leave the display frame and clamping it vertically to the frame's bottom. It reads the sizes,
 * offsets, direction and frames from the owning PopupLocator, and writes the result into the
 * state's outRect.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class PopupPositioner implements LocateRule {
    public final PopupLocator owner;

    public PopupPositioner(PopupLocator popupLocator) {
        this.owner = popupLocator;
    }

    @Override // app.popup.LocateRule
    public final void applyLocation(@NonNull LocateState locateState) {
        Rect rect = locateState.outRect;
        PopupLocator popupLocator = this.owner;
        // outRect is first set to the popup's size at the origin, then moved into place by the
        // final offset.
        rect.set(0, 0, popupLocator.popupWidth, popupLocator.popupHeight);
        int left;
        if (popupLocator.isLeftAnchored()) {
            left = locateState.parentRect.left;
        } else if (!popupLocator.isRtl) {
            // In left-to-right layouts the popup ends at the anchor's left edge plus the offset;
            // with an anchor at 300, an offset of 20 and a width of 400, left is -80.
            left = (locateState.anchorRect.left + popupLocator.horizontalOffset) - popupLocator.popupWidth;
            if (left <= popupLocator.displayFrame.left) {
                // Reaching the frame's left edge flips the popup to the anchor's right side, so
                // -80 becomes the anchor's right edge minus 20.
                left = locateState.anchorRect.right - popupLocator.horizontalOffset;
            }
        } else {
            // In right-to-left layouts the first choice is the anchor's right side, flipping to
            // the left when the popup would reach the frame's right edge.
            left = locateState.anchorRect.right - popupLocator.horizontalOffset;
            if (left + popupLocator.popupWidth >= popupLocator.displayFrame.right) {
                left = (locateState.anchorRect.left + popupLocator.horizontalOffset) - popupLocator.popupWidth;
            }
        }
        int top;
        if (popupLocator.isLeftAnchored()) {
            // Map the window's offset within the parent frame into the anchor frame's scale
            int offsetInParent = popupLocator.windowRect.top - locateState.parentRect.top;
            // A parent height of 0 falls back to a scale of 1 to avoid dividing by zero.
            float scale = locateState.parentRect.height() > 0 ? (float) locateState.anchorRect.height() / locateState.parentRect.height() : 1.0f;
            // With a window top of 500, a parent top of 100, heights of 2000 and 1000, an anchor
            // top of 50 and an offset of 10, top is 0.5 × 400 + 50 - 10 = 240.
            top = (int) (scale * offsetInParent + locateState.anchorRect.top) - popupLocator.verticalOffset;
            if (top + popupLocator.popupHeight >= popupLocator.displayFrame.bottom) {
                // Clamping keeps the popup's bottom edge on the frame's bottom; the top is not
                // clamped, so a very tall popup can extend above the frame.
                top = popupLocator.displayFrame.bottom - popupLocator.popupHeight;
            }
        } else {
            top = popupLocator.windowRect.top;
            if (top + popupLocator.popupHeight >= popupLocator.displayFrame.bottom) {
                top = popupLocator.displayFrame.bottom - popupLocator.popupHeight;
            }
        }
        locateState.outRect.offset(left, top);
    }
}
