/*
 * Stand-in for the vendor widget library's button listener of a checkbox dialog,
 * dialogkit.CheckBoxButtonClickListener, which no registry serves: hands a button press with the
 * checkbox state to the builder's button listener.
 */
package dialogkit;

import android.content.DialogInterface;

public class CheckBoxButtonClickListener implements DialogInterface.OnClickListener {

    private final CheckBoxDialogBuilder builder;

    public CheckBoxButtonClickListener(CheckBoxDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBoxDialogBuilder.OnCheckboxButtonClickListener listener = builder.getOnButtonClickListener();
        if (listener != null) {
            listener.onClick(which, builder.isChecked());
        }
    }
}
