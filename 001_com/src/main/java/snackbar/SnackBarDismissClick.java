/*
 * Forwards a click to the snackbar's P listener, passing its F, when P is set, and then always
 * calls e, even when there is no listener.
 */
package snackbar;

import android.view.View;

import com.garberex.appcompat.snackbar.COUINotificationSnackBar;

/**
 * SnackBar dismiss click listener.
 */
public final class SnackBarDismissClick implements View.OnClickListener {
    public final COUINotificationSnackBar snackBar;

    public SnackBarDismissClick(COUINotificationSnackBar snackBar) {
        this.snackBar = snackBar;
    }

    @Override
    public void onClick(View view) {
        if (snackBar.P != null) {
            snackBar.P.onClick(snackBar.F);
        }
        snackBar.e();
    }
}
