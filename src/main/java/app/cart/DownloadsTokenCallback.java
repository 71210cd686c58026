/*
 * Handles the DownloadsFragment token request. On success it replaces the fragment's in-memory
 * session, saves it, rebuilds the API client and loads purchases. Non-2xx responses are turned
 * into an HttpException and passed to onFailure, so connection errors and refused renewals share
 * one error path.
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
 * Handles the token response. It stores a new Session and loads purchases with a rebuilt API
 * client.
 */
public class DownloadsTokenCallback implements Callback<TokenResponse> {
    /**
     * The target whose token, store, api and views this callback updates.
     */
    public final DownloadsFragment fragment;

    public DownloadsTokenCallback(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        if (response.isSuccessful()) {
            final TokenResponse tokenResponse = response.body();
            // Expiry is the current time in ms plus expiresIn seconds × 1000; "3600" expires one
            // hour after now. A non-numeric expiresIn throws NumberFormatException.
            fragment.token = new Session(tokenResponse.getAccessToken(),
                    new Date().getTime() + (Long.parseLong(tokenResponse.getExpiresIn()) * 1000L),
                    tokenResponse.getRefreshToken());
            // fragment.session is the store and fragment.token is the in-memory Session. Both are
            // updated so they match.
            fragment.session.saveToken(fragment.token);
            // The client is reset after the token is saved, so api is recreated before
            // loadPurchases uses it.
            ApiClient.reset();
            // The service is recreated from the reset client, so the purchase request that follows
            // uses a newly built client.
            fragment.api = ApiClient.getClient(fragment.context).create(ApiInterface.class);
            fragment.loadPurchases();
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        // On connection failure or a refused renewal the error view replaces the progress bar.
        fragment.errorView.setVisibility(View.VISIBLE);
        fragment.progressBar.setVisibility(View.GONE);
    }
}
