/*
 * Derives the barrier direction and display frame from the owner's display cutout, comparing each
 * bounding rect against the screen edges and the safe area. With no cutout, the direction is -1
 * and the frame is left unchanged. Both methods read the owner's cutout, screenFrame and safeArea
 * at call time.
 */
package app.popup;

import android.graphics.Rect;
import android.view.DisplayCutout;

import androidx.annotation.NonNull;

public final class CutoutFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;
    /**
     * Reused and refilled on each call; it starts empty.
     */
    public final Rect displayFrame = new Rect();

    public CutoutFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        PopupLocator popupLocator = this.owner;
        DisplayCutout cutout = popupLocator.cutout;
        if (cutout == null) {
            return -1;
        }
        // The first rect that matches a test decides, with tests in the order top, bottom, left,
        // right, so a rect touching both the top and the left gives 1.
        for (Rect rect : cutout.getBoundingRects()) {
            if (rect.top == 0) {
                return 1;
            }
            if (rect.bottom == this.owner.safeArea.bottom) {
                return 3;
            }
            if (rect.left == 0) {
                return 0;
            }
            if (rect.right == this.owner.safeArea.right) {
                return 2;
            }
        }
        // A cutout whose rects match none of the edge tests is treated as direction 1.
        return 1;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        DisplayCutout cutout = this.owner.cutout;
        if (cutout == null) {
            return this.displayFrame;
        }
        // Every matching rect overwrites the frame, so the last match wins; this can differ from
        // getBarrierDirection, where the first match wins.
        for (Rect rect : cutout.getBoundingRects()) {
            if (rect.top == 0) {
                // The band covers at least the safe top: a cutout ending at 80 with a safe top of
                // 100 gives a frame of 0 to 100.
                this.displayFrame.set(0, 0, this.owner.screenFrame.width(), Math.max(this.owner.safeArea.top, rect.bottom));
            } else if (rect.bottom == this.owner.safeArea.bottom) {
                this.displayFrame.set(0, rect.top, Math.abs(this.owner.screenFrame.width()), this.owner.screenFrame.bottom);
            } else if (rect.left == 0) {
                this.displayFrame.set(0, 0, rect.right, Math.abs(this.owner.screenFrame.height()));
            } else if (rect.right == this.owner.safeArea.right) {
                this.displayFrame.set(rect.left, 0, this.owner.screenFrame.right, Math.abs(this.owner.screenFrame.height()));
            }
        }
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
