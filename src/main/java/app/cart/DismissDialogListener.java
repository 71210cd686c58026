/*
 * Closes the dialog it was created with whenever the view it is attached to is clicked.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;

import androidx.annotation.NonNull;

public final class DismissDialogListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissDialogListener(@NonNull Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
