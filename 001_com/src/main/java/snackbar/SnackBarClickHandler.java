/*
 * Runs the wrapped listener first and then tears the snackbar down. When its o flag is set the
 * teardown is done step by step here; otherwise it calls e.
 */
package snackbar;

import android.view.View;
import android.view.ViewGroup;

import com.garberex.appcompat.snackbar.COUISnackBar;
import com.oplus.rensalia.settings.UriClickListener;

import anim.SnackAnimation;

/**
 * Processing the click event from snackbar and dismiss the snackbar at the same time.
 */
public final class SnackBarClickHandler implements View.OnClickListener {
    /**
     * Typed as the plain listener interface; the constructor accepts a UriClickListener, which
     * must implement it.
     */
    public final View.OnClickListener clickListener;
    public final COUISnackBar snackBar;

    public SnackBarClickHandler(COUISnackBar snackBar, UriClickListener clickListener) {
        this.snackBar = snackBar;
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        clickListener.onClick(v);
        if (snackBar.o) {
            SnackAnimation animation = snackBar.y;
            // A running animation is left alone when x is set.
            if (animation != null && animation.running && !snackBar.x) {
                animation.cancel();
            }
            COUISnackBar.d callback = snackBar.s_3;
            if (callback != null) {
                snackBar.removeCallbacks(callback);
            }
            View view = snackBar.i;
            if (view != null) {
                // 8 is View.GONE, so the view also stops taking layout space.
                view.setVisibility(8);
            }
            ViewGroup viewGroup = snackBar.h;
            if (viewGroup != null) {
                viewGroup.removeView(snackBar.m);
            }
        } else {
            snackBar.e();
        }
    }
}
