/*
 * Stand-in for the vendor widget library's dialog builder with a checkbox,
 * dialogkit.CheckBoxDialogBuilder, which no registry serves: the plain dialog builder with an
 * Android CheckBox under the message that reports each toggle to its listener.
 */
package dialogkit;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import dialog.DialogBuilder;

public class CheckBoxDialogBuilder extends DialogBuilder {

    public interface OnCheckboxChangeListener {
        void onCheckboxChange(boolean isChecked);
    }

    /** Told of a button press together with the checkbox state at that moment. */
    public interface OnCheckboxButtonClickListener {
        void onClick(int which, boolean isChecked);
    }

    private boolean checkboxDialog;
    private boolean checkboxVisible;
    private CharSequence checkBoxText = "";
    private boolean checked;
    private OnCheckboxChangeListener onCheckboxChangeListener;
    private OnCheckboxButtonClickListener onButtonClickListener;

    public CheckBoxDialogBuilder(Context context) {
        super(context);
    }

    public Context getDialogContext() {
        return getContext();
    }

    public boolean isCheckboxDialog() {
        return checkboxDialog;
    }

    public void setCheckboxDialog(boolean checkboxDialog) {
        this.checkboxDialog = checkboxDialog;
    }

    public boolean isCheckboxVisible() {
        return checkboxVisible;
    }

    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
    }

    public CharSequence getCheckBoxText() {
        return checkBoxText;
    }

    public void setCheckBoxText(CharSequence checkBoxText) {
        this.checkBoxText = checkBoxText;
    }

    public boolean isChecked() {
        return checked;
    }

    public OnCheckboxChangeListener getOnCheckboxChangeListener() {
        return onCheckboxChangeListener;
    }

    public void setOnCheckboxChangeListener(OnCheckboxChangeListener listener) {
        this.onCheckboxChangeListener = listener;
    }

    public OnCheckboxButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnCheckboxButtonClickListener listener) {
        this.onButtonClickListener = listener;
    }

    /** Adds the checkbox to the dialog when this is a checkbox dialog with a visible box. */
    @Override
    public CheckBoxDialogBuilder prepare() {
        if (checkboxDialog && checkboxVisible) {
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, 0, padding, 0);
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                checked = isChecked;
                if (onCheckboxChangeListener != null) {
                    onCheckboxChangeListener.onCheckboxChange(isChecked);
                }
            });
            layout.addView(checkBox);
            setView(layout);
        }
        return this;
    }
}
