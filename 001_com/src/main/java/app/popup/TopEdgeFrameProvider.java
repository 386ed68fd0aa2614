/*
 * Supplies a display frame across the top of the screen, as tall as the safe area's top inset plus
 * the owner's topGap. The frame spans the full screen width.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class TopEdgeFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;
    /**
     * Reused and refilled on each call.
     */
    public final Rect displayFrame = new Rect();

    public TopEdgeFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        return 1;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        int abs = Math.abs(this.owner.screenFrame.width());
        int topGap = this.owner.topGap;
        PopupLocator popupLocator = this.owner;
        // With a safe-area top of 100 and a topGap of 16, the frame runs from 0 to 116.
        this.displayFrame.set(0, 0, abs, popupLocator.safeArea.top + topGap);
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
