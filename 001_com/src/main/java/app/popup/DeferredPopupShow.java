/*
 * Shows the host's popup list window at the stored anchor and position when run, for example after
 * posting to a view.
 */
package app.popup;

import android.view.View;

import com.garberex.appcompat.poplist.PopupListWindow;

public final class DeferredPopupShow implements Runnable {
    public final View anchor;
    public final PopupListWindow.AnchorCallback host;
    public final int position;

    public DeferredPopupShow(PopupListWindow.AnchorCallback host, View anchor, int position) {
        this.host = host;
        this.anchor = anchor;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PopupListWindow.AnchorCallback callback = this.host;
        // The window is reached through the callback's enclosing instance.
        PopupListWindow.showAtAnchor(callback.this$0, this.anchor, this.position);
    }
}
