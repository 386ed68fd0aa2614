/*
 * Supplies a display frame along the left screen edge, as wide as the larger of the edge margin
 * and the safe area's left inset. The frame spans the full screen height.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class LeftEdgeFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;
    /**
     * Reused and refilled on each call.
     */
    public final Rect displayFrame = new Rect();

    public LeftEdgeFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        return 0;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        PopupLocator popupLocator = this.owner;
        // For a margin of 24 and a safe-area left of 80, the frame is 80 wide, running from 0 to
        // 80.
        int max = Math.max(popupLocator.edgeMargin.margin(), popupLocator.safeArea.left);
        int abs = Math.abs(this.owner.screenFrame.height());
        this.displayFrame.set(0, 0, max, abs);
        return this.displayFrame;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getOutsets() {
        return PopupLocator.ZERO_OUTSETS;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getType() {
        return 2;
    }
}
