/*
 * Click handler that dismisses the given dialog; PlaceOrderClickListener binds it to the recipient
 * dialog's close button.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;

public final class CloseDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public CloseDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
