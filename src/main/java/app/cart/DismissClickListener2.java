package app.cart;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it was built with. The add-recipient dialog's close button uses it.
 */
public final class DismissClickListener2
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }

    public DismissClickListener2(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public final Dialog dialog;
}
