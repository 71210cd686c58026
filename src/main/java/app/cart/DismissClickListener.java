package app.cart;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it was built with; for buttons that only dismiss, such as the add-recipient
 * dialog's close button.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final Dialog dialog;


    public DismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
