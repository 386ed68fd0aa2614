/*
 * Supplies a display frame along the bottom strip of the screen, below the owner's safe area,
 * along with fixed top outsets. The locator queries it through the FrameProvider methods.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class BottomEdgeFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;
    public final Rect displayFrame = new Rect();
    /**
     * Built once from the owner's outsetTop, so later changes to that value are not reflected
     * here.
     */
    public final Rect outsets;

    public BottomEdgeFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
        this.outsets = new Rect(0, popupLocator.outsetTop, 0, 0);
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        // Same direction value that CutoutFrameProvider reports for a cutout touching the safe
        // area's bottom.
        return 3;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        // Simplifies to safeArea.bottom: for a screen bottom of 2400 and a safe bottom of 2300,
        // top is 2300 and the frame spans 2300 to 2400.
        int top = this.owner.screenFrame.bottom - (this.owner.screenFrame.bottom - this.owner.safeArea.bottom);
        int abs = Math.abs(this.owner.screenFrame.width());
        int bottom = this.owner.screenFrame.bottom;
        // The same Rect is reused and refilled on each call, so callers holding it see later
        // updates.
        this.displayFrame.set(0, top, abs, bottom);
        return this.displayFrame;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getOutsets() {
        return this.outsets;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getType() {
        return 2;
    }
}
