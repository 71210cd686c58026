/*
 * Handles the cart's place-order button. It refuses when no user is signed in or the cart is
 * empty, then checks whether any cart item is not downloadable. An all-downloadable cart is posted
 * straight away without a recipient. Otherwise a recipient dialog opens, and its add, close and
 * accept buttons go to AddDestinationListener, CloseDialogClickListener and
 * SendOrderClickListener; the last of these posts the order with the chosen recipient.
 */
package app.cart;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import app.network.ApiClient;
import app.network.model.Order;
import app.network.model.User;
import lib.ui.UiUtils;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

public final class PlaceOrderClickListener implements View.OnClickListener {
    public final CartFragment fragment;
    public final User user;

    public PlaceOrderClickListener(CartFragment fragment, User user) {
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        CartFragment fragment = this.fragment;
        User user = this.user;

        // The null check comes first because user.getToken() is read when the order is built.
        if (user == null) {
            UiUtils.showMessage(fragment.context, "Debe iniciar sesión para poder enviar la orden.");
            return;
        }

        if (fragment.cartItems.size() <= 0) {
            UiUtils.showMessage(fragment.context, "Debe añadir algún producto al carro.");
            return;
        }

        // Linear scan that stops at the first item whose downloadable flag is not "1". Example:
        // flags "1", "0", "1" stop at index 1 with shouldSelectDest true; if every flag is "1",
        // the scan ends at i == size with it still false.
        boolean shouldSelectDest = false;
        int i = 0;
        while (true) {
            if (i >= fragment.cartItems.size()) {
                break;
            } else if (!fragment.cartItems.get(i).downloadable.equals("1")) {
                shouldSelectDest = true;
                break;
            } else {
                i++;
            }
        }

        if (!shouldSelectDest) {
            // The loading dialog is shown before the asynchronous request is queued; OrderCallback
            // receives the fragment to handle the reply.
            fragment.loadingDialog.show();
            ApiClient.getClient(fragment.getContext())
                    .create(ApiInterface.class)
                    .postOrden(new Order(user.getToken(),
                            fragment.buildOrderItems()))
                    .enqueue(new OrderCallback(fragment));
        }
        else {
                Dialog dialog = new Dialog(fragment.context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_select_dest);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().getAttributes().windowAnimations = R.style.animation;
                dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.setCanceledOnTouchOutside(true);
                Spinner recipientSpinner = dialog.findViewById(R.id.dest_spin);
                // A fresh adapter replaces fragment.customAdapter each time, so
                // AddRecipientClickListener notifies the one this spinner uses.
                fragment.customAdapter = fragment.new CustomAdapter();
                recipientSpinner.setAdapter(fragment.customAdapter);
                ((ImageView) dialog.findViewById(R.id.add_dest)).setOnClickListener(new AddDestinationListener(
                        fragment,
                        user
                ));
                ((Button) dialog.findViewById(R.id.cerrar)).setOnClickListener(new CloseDialogClickListener(dialog));
                ((Button) dialog.findViewById(R.id.aceptar)).setOnClickListener(new SendOrderClickListener(
                        fragment,
                        recipientSpinner,
                        user,
                        dialog
                ));
                dialog.show();
        }
    }
}
