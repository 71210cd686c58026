/*
 * Handles the token-refresh reply for a ProfileFragment. On success it stores the new session,
 * rebuilds the fragment's API service and reloads recipients. Otherwise it shows the fragment's
 * error layout and dismisses its loading dialog.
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

public class RefreshTokenCallback implements Callback<TokenResponse> {

    public final ProfileFragment fragment;

    public RefreshTokenCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        // A non-success response is handled as a failure.
        if (response.isSuccessful()){
            TokenResponse tokenResponse = response.body();
            // The expiry argument is now in milliseconds plus expiresIn seconds times 1000; for
            // example, "600" adds 600,000 ms.
            fragment.session = new Session(tokenResponse.getAccessToken(), new Date().getTime()+Long.parseLong(tokenResponse.getExpiresIn())*1000,tokenResponse.getRefreshToken());
            fragment.store.saveToken(fragment.session);
            // Reset runs before getClient, after the new token is stored.
            ApiClient.reset();
            fragment.api = ApiClient.getClient(fragment.context).create(ApiInterface.class);
            fragment.loadRecipients();
        } else {
            // Wrapping the response in an HttpException sends it through the same path as a
            // network failure.
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        // Shows the error panel and closes the loading dialog on both network failure and
        // non-success status.
        fragment.errorLayout.setVisibility(View.VISIBLE);
        fragment.loadingDialog.dismiss();
    }
}
