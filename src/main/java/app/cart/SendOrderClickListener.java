/*
 * Accept-button handler for the recipient dialog opened by PlaceOrderClickListener. It requires a
 * selected recipient, then posts an order built from the user's token, the recipient at the
 * spinner's position in fragment.listdestinos, and fragment.buildOrderItems(). OrderDialogCallback
 * is given the fragment and the dialog to handle the reply.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.network.ApiClient;
import app.network.model.Order;
import app.network.model.User;
import lib.ui.UiUtils;
import cu.citmatel.libreravirtual.conexion.ApiInterface;

public final class SendOrderClickListener implements View.OnClickListener {
    public final CartFragment fragment;
    public final Spinner recipientSpinner;
    public final User user;
    public final Dialog dialog;

    public SendOrderClickListener(CartFragment fragment, Spinner recipientSpinner, User user, Dialog dialog) {
        this.fragment = fragment;
        this.recipientSpinner = recipientSpinner;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        CartFragment fragment = this.fragment;
        Spinner recipientSpinner = this.recipientSpinner;
        User user = this.user;
        Dialog dialog = this.dialog;
        // INVALID_POSITION means nothing is selected, for example when the recipient list is empty.
        if (recipientSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
            // The dialog stays open so a recipient can be chosen or added before trying again.
            UiUtils.showMessage(fragment.context, "Debe seleccionar un destinatario.");
        } else {
            // The loading dialog is shown before the request is queued; enqueue is asynchronous,
            // so onClick returns before any reply arrives.
            fragment.loadingDialog.show();
            // The spinner position indexes listdestinos, so the spinner's adapter must list
            // recipients in that same order.
            ApiClient.getClient(fragment.getContext())
                    .create(ApiInterface.class)
                    .postOrden(new Order(user.getToken(),
                            fragment.listdestinos.get(recipientSpinner.getSelectedItemPosition()),
                            fragment.buildOrderItems()))
                    .enqueue(new OrderDialogCallback(fragment, dialog));
        }
    }
}
