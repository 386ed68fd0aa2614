/*
 * Re-runs the popup locator for a stored view and point when posted.
 */
package app.popup;

import android.view.View;

public final class DeferredViewAction implements Runnable {
    public final PopupMenu.Host host;
    public final View view;
    public final int x;
    public final int y;

    public DeferredViewAction(PopupMenu.Host host, View view, int x, int y) {
        this.host = host;
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PopupMenu popupMenu = this.host.this$0;
        // While the menu is not ready, the run does nothing and the location is not retried.
        if (popupMenu.ready) {
            popupMenu.locator.locate(this.view, this.x, this.y);
        }
    }
}
