/*
 * Makes the whole screen frame the display area, with no barrier direction and no outsets.
 */
package app.popup;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public final class FullWindowFrameProvider extends PopupLocator.FrameProvider {
    public final PopupLocator owner;

    public FullWindowFrameProvider(PopupLocator popupLocator) {
        super();
        this.owner = popupLocator;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getBarrierDirection() {
        return -1;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getDisplayFrame() {
        // Returns the owner's own screenFrame object rather than a copy, so changing it changes
        // the owner's frame.
        return this.owner.screenFrame;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    @NonNull
    public final Rect getOutsets() {
        return PopupLocator.ZERO_OUTSETS;
    }

    @Override // app.popup.PopupLocator.FrameProvider
    public final int getType() {
        return 0;
    }
}
