/*
 * Runs one of five deferred actions with a stored target and argument, chosen by kind. Kind 0 runs
 * a queued task and then advances its executor. Kind 2 installs the activity's toolbar as its
 * action bar and pads the app bar below the status bar. The remaining kinds pass both objects to a
 * listener or a static helper.
 */
package androidx.room;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.window.embedding.ExtensionEmbeddingBackend;

import com.garberex.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.oplus.ai.ui.base.R;
import com.oplus.ai.ui.base.util.DeferredActionRunnable;
import com.oplus.aisubsystem.sdk.common.tasks.Task;
import com.oplus.aisubsystem.sdk.common.tasks.impl.OnFailurePendingResult;
import com.platform.usercenter.basic.core.mvvm.ApiResponse;
import com.platform.usercenter.basic.core.mvvm.NetworkBoundResource;

import java.util.List;

/**
 * Runnable that picks a call by kind. In case 0, target is read as the Runnable and arg as the
 * executor, the reverse of the other cases.
 */
public final class j implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public j(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // scheduleNext sits in finally, so the executor moves to the next task even when
                // this one throws; the exception still propagates afterward.
                try {
                    ((Runnable) this.target).run();
                } finally {
                    ((TransactionExecutor) this.arg).scheduleNext();
                }
                return;
            case 1:
                ((ExtensionEmbeddingBackend.SplitListenerWrapper) this.target).getCallback().accept((List) this.arg);
                return;
            case 2:
                COUIToolbar toolbar = (COUIToolbar) ((AppCompatActivity) this.target).findViewById(R.id.toolbar);
                AppBarLayout appBarLayout = (AppBarLayout) ((AppCompatActivity) this.target).findViewById(R.id.appBarLayout);
                if (appBarLayout != null) {
                    // getIdentifier returns 0 when the system dimension cannot be found, so the
                    // padding below falls back to 0.
                    int identifier = ((AppCompatActivity) this.target).getResources().getIdentifier("status_bar_height", "dimen", "android");
                    // Top padding equal to the status bar height keeps the app bar content out
                    // from under the status bar.
                    appBarLayout.setPadding(0, identifier > 0 ? ((AppCompatActivity) this.target).getResources().getDimensionPixelSize(identifier) : 0, 0, 0);
                }
                ((AppCompatActivity) this.target).setSupportActionBar(toolbar);
                ActionBar supportActionBar = ((AppCompatActivity) this.target).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }
                if (appBarLayout != null) {
                    // post defers the action until the app bar's queued messages run, giving it a
                    // chance to be laid out first.
                    appBarLayout.post(new DeferredActionRunnable(appBarLayout, this.arg, 0));
                    return;
                }
                return;
            case 3:
                OnFailurePendingResult.notifyFailure((OnFailurePendingResult) this.target, (Task) this.arg);
                return;
            default:
                NetworkBoundResource.handleResponse((NetworkBoundResource) this.target, (ApiResponse) this.arg);
                return;
        }
    }
}
