/*
 * Dismisses the given popup list window when its view is clicked.
 */
package app.popup;

import android.view.View;

import com.garberex.appcompat.poplist.PopupListWindow;

public final class DismissOnClickListener implements View.OnClickListener {
    public final PopupListWindow popup;

    public DismissOnClickListener(PopupListWindow popup) {
        this.popup = popup;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.popup.dismiss();
    }
}
