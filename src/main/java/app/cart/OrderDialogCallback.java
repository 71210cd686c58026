/*
 * Handles the order reply like OrderCallback and also closes a dialog that is given to it. That
 * dialog is dismissed only after a 200 reply, once the cart rows are deleted and the list is
 * emptied; any other reply, a failure or an IOException that comes before it leaves the dialog
 * open.
 */
package app.cart;

import android.app.Dialog;
import android.content.Intent;

import lib.ui.UiUtils;

import cu.citmatel.libreravirtual.PasarelaActivity;

import java.io.IOException;
import java.util.LinkedList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDialogCallback implements Callback<ResponseBody> {
    public final CartFragment cartFragment;
    public final Dialog dialog;

    public OrderDialogCallback(CartFragment cartFragment, Dialog dialog) {
        this.cartFragment = cartFragment;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            // Other 2xx codes fall to the error message; non-2xx replies skip both branches and
            // reach only the loading-dialog dismissal.
            if (response.code() == 200) {
                UiUtils.showMessage(cartFragment.context, "Orden enviada.");
                try {
                    String html;
                    for (int i = 0; i < cartFragment.cartItems.size(); i++) {
                        cartFragment.db.deletePurchase(cartFragment.cartItems.get(i).id);
                    }
                    cartFragment.cartItems = new LinkedList<>();
                    cartFragment.cartItemAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    // The body is read after the cart rows are deleted and the dialog is
                    // dismissed, so a read error here still leaves the cart emptied.
                    html = new String(response.body().bytes());
                    Intent intent = new Intent(cartFragment.getContext(), PasarelaActivity.class);
                    intent.putExtra("pagina", html);
                    cartFragment.startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                UiUtils.showMessage(cartFragment.context, "Ha ocurrido un error.");
            }
        }
        // This runs on every response path, so the loading dialog never stays up after a reply.
        cartFragment.loadingDialog.dismiss();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        cartFragment.loadingDialog.dismiss();
        UiUtils.showMessage(cartFragment.context, "Error de conexión.");
    }
}
