/*
 * Completes the token renewal that BuyClickListener starts. On success it stores the new session,
 * rebuilds the API interface and loads the pending product code. On any failure it hides the
 * spinner and shows the error layout.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.ProductoActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;

import app.network.ApiClient;
import app.network.model.Session;
import app.network.model.TokenResponse;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ProductTokenCallback implements Callback<TokenResponse> {

    public final ProductoActivity activity;
    public final String pendingCode;

    public ProductTokenCallback(ProductoActivity activity, String pendingCode) {
        this.activity = activity;
        this.pendingCode = pendingCode;
    }

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        if (response.isSuccessful()) {
            // A successful response is assumed to carry a body, and expiresIn must be a decimal
            // string or parseLong throws. For example, 3600 gives an expiry 3,600,000 ms after
            // now.
            TokenResponse body = response.body();
            // The expiry is sent in seconds and stored as an absolute time in milliseconds
            activity.session = new Session(
                    body.getAccessToken(),
                    new Date().getTime() + Long.parseLong(body.getExpiresIn()) * 1000,
                    body.getRefreshToken()
            );
            activity.cartDbHelper.saveToken(activity.session);
            // The shared client is reset before a new ApiInterface is created, so the activity no
            // longer uses the one built before renewal.
            ApiClient.reset();
            activity.apiInterface = ApiClient.getClient(activity.context).create(ApiInterface.class);
            activity.loadProduct(pendingCode);
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    /**
     * Network or conversion failures and refused renewals reach here; it swaps the spinner for the
     * error layout.
     */
    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        activity.errorLayout.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.GONE);
    }
}
