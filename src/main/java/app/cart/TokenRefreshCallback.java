/*
 * Retrofit callback that turns a token response into a new Session, saves it, rebuilds the
 * fragment's api and reloads its products. On failure it shows the error layout instead.
 */
package app.cart;

import android.view.View;

import app.network.ApiClient;
import app.network.model.Session;
import app.network.model.TokenResponse;

import cu.citmatel.libreravirtual.conexion.ApiInterface;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Handles a token refresh started from the retry button of CategoryProductsFragment. On success it stores
 * the new session and loads the products again.
 */
public class TokenRefreshCallback implements Callback<TokenResponse> {
    public final CategoryProductsFragment fragment;

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        if(response.isSuccessful()) {
            TokenResponse tokenResponse = response.body();
            // Expiry is stored as an absolute time in milliseconds, and expiresIn is in seconds.
            // With expiresIn "3600", the session expires 3,600,000 ms after the current time.
            fragment.session = new Session(tokenResponse.getAccessToken(),
                    new Date().getTime() + Long.parseLong(tokenResponse.getExpiresIn()) * 1000, tokenResponse.getRefreshToken());
            fragment.store.saveToken(fragment.session);
            fragment.loadImageLoader();
            // Reset runs before getClient, so fragment.api is created again after the new session
            // is saved instead of keeping the api used before the refresh.
            ApiClient.reset();
            fragment.api = ApiClient.getClient(this.fragment.context).create(ApiInterface.class);
            fragment.loadProducts();
        } else {
            // A non-2xx response is wrapped in an HttpException and sent down the failure path, so
            // it shows the same error layout as a network failure.
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        // Reverses what RetryClickListener set up: the error layout comes back and the progress
        // bar is hidden.
        fragment.errorLayout.setVisibility(View.VISIBLE);
        fragment.progressBar.setVisibility(View.GONE);
    }

    public TokenRefreshCallback(final CategoryProductsFragment fragment) {
        this.fragment = fragment;
    }
}
