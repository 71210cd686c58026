/*
 * Click handler that dismisses the Dialog it was constructed with and does nothing else.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogCancelListener implements View.OnClickListener {
    public final Dialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }

    public DialogCancelListener(Dialog dialog) {
        this.dialog = dialog;
    }
}
