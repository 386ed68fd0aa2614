/*
 * Forwards clicks to the popup root's controller as a mask click.
 */
package app.popup;

import android.view.View;

import com.garberex.appcompat.poplist.COUIPopupMenuRootView;

public final class MenuRootClickListener implements View.OnClickListener {
    public final COUIPopupMenuRootView.SubMenuHost menuRoot;

    public MenuRootClickListener(COUIPopupMenuRootView.SubMenuHost menuRoot) {
        this.menuRoot = menuRoot;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.menuRoot.this$0.controller.onMaskClick();
    }
}
