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

import com.garberex.appcompat.progressbar.COUIHorizontalProgressBar;

public class DialogBuilder extends AlertDialog.Builder {

    public static final int DEFAULT_THEME = 0;

    private int gravity = Gravity.NO_GRAVITY;
    private int animationStyle = 0;
    private TextView progressTitle;
    private int themeResId = DEFAULT_THEME;
    private final AnimController animController = new AnimController();

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
        this.themeResId = themeResId;
    }

    /** The window gravity under the vendor's name, for example Gravity.BOTTOM (80). */
    public int getLocation() {
        return gravity;
    }

    public void setLocation(int location) {
        this.gravity = location;
    }

    public AnimController getAnimController() {
        return animController;
    }

    /** Turns the window animation of the dialog on or off. */
    public final class AnimController {
        public void setAnimEnabled(boolean enabled, int level) {
            animationStyle = enabled && level > 0 ? com.support.dialog.R.style.Animation_COUI_Dialog : 0;
        }
    }

    /** The vendor builder applies its default dialog style here; the AppCompat style is that style. */
    public DialogBuilder initStyle() {
        return this;
    }

    /**
     * Lays the builder out for the theme it was made with: the progress theme gets a horizontal
     * progress bar, found in the dialog under the id progress.
     */
    public DialogBuilder setup() {
        if (themeResId == com.support.dialog.R.style.COUIAlertDialog_Progress_Cancelable) {
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            COUIHorizontalProgressBar progressBar = new COUIHorizontalProgressBar(context);
            progressBar.setId(com.support.dialog.R.id.progress);
            progressBar.setMax(100);
            layout.addView(progressBar);
            setView(layout);
        }
        return this;
    }

    public DialogBuilder setDialogTitle(CharSequence title) {
        setTitle(title);
        return this;
    }

    public DialogBuilder setDialogMessage(CharSequence message) {
        setMessage(message);
        return this;
    }

    public DialogBuilder setMessageText(CharSequence message) {
        setMessage(message);
        return this;
    }

    public DialogBuilder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    public DialogBuilder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public DialogBuilder setNegativeAction(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(textId, listener);
        return this;
    }

    public DialogBuilder setPositiveAction(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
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
