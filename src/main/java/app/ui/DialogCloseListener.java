/*
 * Click handler whose only action is to dismiss the Dialog passed to its constructor.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogCloseListener implements View.OnClickListener {
    public final Dialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }

    public DialogCloseListener(Dialog dialog) {
        this.dialog = dialog;
    }
}
