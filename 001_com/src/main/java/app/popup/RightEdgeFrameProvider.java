/*
 * Supplies a display frame along the right screen edge, wide enough for the larger of the edge
 * margin and the right safe-area inset. The frame spans the full screen height.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class RightEdgeFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;
    /**
     * Reused and refilled on each call.
     */
    public final Rect displayFrame = new Rect();

    public RightEdgeFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        return 2;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        PopupLocator popupLocator = this.owner;
        // For a screen right of 1080, a safe-area right of 1000 and a margin of 24, the width is
        // 80.
        int max = Math.max(popupLocator.edgeMargin.margin(), this.owner.screenFrame.right - this.owner.safeArea.right);
        int right = this.owner.screenFrame.right;
        int abs = Math.abs(this.owner.screenFrame.height());
        // Measured back from the screen's right edge, giving a frame from 1000 to 1080 in the
        // example above.
        this.displayFrame.set(right - max, 0, right, abs);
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
