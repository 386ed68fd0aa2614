/*
 * Handles clicks for two kinds of owner. Kind 0 closes a popup menu's submenu, and any other kind
 * inspects a lock-screen password input.
 */
package app.popup;

import android.view.View;

import com.garberex.appcompat.input.COUILockScreenPwdInputLayout;
import com.garberex.appcompat.input.COUILockScreenPwdInputView;
import com.garberex.appcompat.poplist.COUIPopupMenuRootView;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ClickHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Kind 0 expects the submenu host and works on its enclosing root view.
                COUIPopupMenuRootView rootView = ((COUIPopupMenuRootView.SubMenuHost) this.owner).this$0;
                rootView.hideSubMenu(true);
                // Clearing the mask's listener means this handler does not run again on later mask
                // clicks.
                rootView.maskView.setOnClickListener(null);
                return;
            default:
                COUILockScreenPwdInputLayout layout = (COUILockScreenPwdInputLayout) this.owner;
                COUILockScreenPwdInputView inputView = layout.inputView;
                // The counts are read only when counting is enabled on the input view.
                if (inputView.countCheckEnabled) {
                    inputView.getMinInputCount();
                    layout.inputView.getInputCount();
                    return;
                }
                return;
        }
    }
}
