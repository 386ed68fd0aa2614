/*
 * Forwards a click to the snackbar's O listener, passing the snackbar's G rather than the clicked
 * view; when O is null the click does nothing.
 */
package snackbar;

import android.view.View;

import com.garberex.appcompat.snackbar.COUINotificationSnackBar;

/**
 * SnackBar action click listener.
 */
public final class SnackBarActionClick implements View.OnClickListener {
    public final COUINotificationSnackBar snackBar;

    public SnackBarActionClick(COUINotificationSnackBar snackBar) {
        this.snackBar = snackBar;
    }

    @Override
    public void onClick(View view) {
        if (snackBar.O != null) {
            snackBar.O.onClick(snackBar.G);
        }
        // No dismiss here.
    }
}
