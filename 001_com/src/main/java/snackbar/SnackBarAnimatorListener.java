/*
 * Calls the snackbar's e once an animation ends; start, cancel and repeat are ignored.
 */
package snackbar;

import android.animation.Animator;

import com.garberex.appcompat.snackbar.COUINotificationSnackBar;

/**
 * SnackBar animation listener.
 */
public final class SnackBarAnimatorListener implements Animator.AnimatorListener {
    public final COUINotificationSnackBar snackBar;

    public SnackBarAnimatorListener(COUINotificationSnackBar snackBar) {
        this.snackBar = snackBar;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Android animators also call onAnimationEnd after a cancel, so e runs for canceled animations
     * as well.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        snackBar.e();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
