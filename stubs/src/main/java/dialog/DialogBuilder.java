/*
 * Stand-in for the vendor widget library's alert dialog builder dialog.DialogBuilder, which no
 * registry serves: an AppCompat AlertDialog.Builder. The window gravity and animation set here are
 * applied to the dialog it creates; a progress dialog shows a spinner above its title.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogBuilder extends AlertDialog.Builder {

    public static final int DEFAULT_THEME = 0;

    private int gravity = Gravity.NO_GRAVITY;
    private int animationStyle = 0;
    private TextView progressTitle;

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getAnimationStyle() {
        return animationStyle;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    /** The vendor builder restyles dialogs opened for other apps; the plain style serves them too. */
    public DialogBuilder applyExternalCallerStyle() {
        return this;
    }

    /** Clears the gravity and animation set on this builder. */
    public DialogBuilder reset() {
        gravity = Gravity.NO_GRAVITY;
        animationStyle = 0;
        return this;
    }

    /** Nothing to lay out ahead of create() for a plain builder. */
    public DialogBuilder prepare() {
        return this;
    }

    public DialogBuilder setTitleText(CharSequence title) {
        setTitle(title);
        return this;
    }

    public DialogBuilder title(CharSequence title) {
        setTitle(title);
        return this;
    }

    public DialogBuilder message(CharSequence message) {
        setMessage(message);
        return this;
    }

    public DialogBuilder positiveButton(Integer textId, DialogInterface.OnClickListener listener) {
        if (textId != null) {
            setPositiveButton(textId, listener);
        }
        return this;
    }

    public DialogBuilder negativeButton(Integer textId, DialogInterface.OnClickListener listener) {
        if (textId != null) {
            setNegativeButton(textId, listener);
        }
        return this;
    }

    public DialogBuilder setCancelButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(textId, listener);
        return this;
    }

    /** Makes this a progress dialog: an indeterminate spinner above the progress title. */
    public DialogBuilder initProgress() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);
        progressTitle = new TextView(context);
        progressTitle.setGravity(Gravity.CENTER);
        layout.addView(progressTitle);
        setView(layout);
        return this;
    }

    public DialogBuilder setProgressTitle(CharSequence title) {
        if (progressTitle == null) {
            initProgress();
        }
        progressTitle.setText(title);
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        if (window != null) {
            if (gravity != Gravity.NO_GRAVITY) {
                window.setGravity(gravity);
            }
            if (animationStyle != 0) {
                window.setWindowAnimations(animationStyle);
            }
        }
        return dialog;
    }
}
