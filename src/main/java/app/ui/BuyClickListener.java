/*
 * Reloads a product in ProductoActivity and first renews the stored OAuth session when it has
 * expired. It shows the spinner and reads the saved session. It then either loads the product at
 * once or posts a token request, whose ProductTokenCallback does the loading once renewal
 * succeeds.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.ProductoActivity;

import app.network.model.TokenRequest;
import app.network.model.TokenResponse;

import retrofit2.Call;

public final class BuyClickListener implements View.OnClickListener {

    public final ProductoActivity productoActivity;
    public final String code;

    public BuyClickListener(ProductoActivity activity, String code) {
        this.productoActivity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        ProductoActivity activity = productoActivity;
        String code = this.code;
        activity.errorLayout.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
        // The stored session must exist, since isExpired is called on it next.
        activity.session = activity.cartDbHelper.getToken();
        // An expired session is renewed before the product is loaded
        if (!activity.session.isExpired()) {
            activity.loadProduct(code);
        } else {
            Call<TokenResponse> call = activity.apiInterface
                    .postToken(new TokenRequest(2L, activity.session.getAccessToken(), activity.session.getRefreshToken()));
            call.enqueue(new ProductTokenCallback(activity, code));
        }
    }
}
