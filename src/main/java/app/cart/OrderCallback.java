/*
 * Handles the server's reply to an order sent from CartFragment. On a 200 reply it deletes every
 * cart row from the database, empties the list shown on screen, and opens PasarelaActivity with
 * the response body as the "pagina" extra.
 */
package app.cart;

import android.content.Intent;

import lib.ui.UiUtils;

import cu.citmatel.libreravirtual.PasarelaActivity;

import java.io.IOException;
import java.util.LinkedList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderCallback implements Callback<ResponseBody> {
    public final CartFragment cartFragment;

    public OrderCallback(CartFragment cartFragment) {
        this.cartFragment = cartFragment;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            // isSuccessful accepts any 2xx code, but only 200 clears the cart; other 2xx codes
            // show the error message, and non-2xx replies show nothing.
            if (response.code() == 200) {
                UiUtils.showMessage(cartFragment.context, "Orden enviada.");
                try {
                    String html;
                    // The rows are deleted before the body is read, so an IOException while
                    // reading it leaves the cart already emptied and no activity started.
                    for (int i = 0; i < cartFragment.cartItems.size(); i++) {
                        cartFragment.db.deletePurchase(cartFragment.cartItems.get(i).id);
                    }
                    cartFragment.cartItems = new LinkedList<>();
                    cartFragment.cartItemAdapter.notifyDataSetChanged();
                    // new String(byte[]) decodes with the platform default charset.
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
        // The loading dialog is dismissed on every response path, successful or not.
        cartFragment.loadingDialog.dismiss();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        cartFragment.loadingDialog.dismiss();
        UiUtils.showMessage(cartFragment.context, "Error de conexión.");
    }
}
