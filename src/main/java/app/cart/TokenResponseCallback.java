package app.cart;

import android.view.View;

import app.network.ApiClient;
import app.network.model.Session;
import app.network.model.TokenResponse;
import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Handles the token refresh started from SearchFragment. On success it stores the new session and
 * reloads the screen; on network failure or a refused renewal it shows the error layout.
 */
public class TokenResponseCallback implements Callback<TokenResponse> {

    //region Variable Declarations
    public final SearchFragment fragment;
    //endregion

    //region Constructor
    public TokenResponseCallback(SearchFragment fragment) {
        this.fragment = fragment;
    }
    //endregion

    //region Callback Methods
    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        if (response.isSuccessful()) {
            TokenResponse tokenResponse = response.body();
            // Expiry is now plus expiresIn seconds, in ms. For example, "3600" gives now +
            // 3,600,000. A non-numeric value makes Long.parseLong throw.
            fragment.token = new Session(tokenResponse.getAccessToken(),
                    new Date().getTime() + (Long.parseLong(tokenResponse.getExpiresIn()) * 1000),
                    tokenResponse.getRefreshToken());
            fragment.dbHelper.saveToken(fragment.token);
            // The client and api are rebuilt after the session is saved, so the loads below use
            // the new token.
            fragment.initHttpClient();
            ApiClient.reset();
            fragment.api = ApiClient.getClient(fragment.context)
                    .create(ApiInterface.class);
            ((MainActivity) fragment.context).loadCategories();
            fragment.loadProducts();
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        fragment.errorLayout.setVisibility(View.VISIBLE);
        fragment.progressBar.setVisibility(View.GONE);
    }
    //endregion
}
