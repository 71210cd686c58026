/*
 * Completes the ProductsFragment token request. On success it saves the new session, calls
 * initClients, resets and recreates apiService, then runs the same loading sequence as
 * HomeRetryClickListener. A non-2xx response is wrapped in an HttpException and passed to
 * onFailure, which shows the error layout and hides progress.
 */
package app.cart;

import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;

import java.util.Date;

import app.network.ApiClient;
import app.network.model.Session;
import app.network.model.TokenResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Token refresh callback for ProductsFragment; on success it stores the session and resumes
 * loading.
 */
public class HomeTokenCallback implements Callback<TokenResponse> {

    public final ProductsFragment fragment;

    public HomeTokenCallback(ProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        if (response.isSuccessful()){
            TokenResponse tokenResponse = response.body();
            // Expiry is absolute: expiresIn "3600" gives now + 3,600,000 ms.
            fragment.session = new Session(tokenResponse.getAccessToken(), new Date().getTime()+Long.parseLong(tokenResponse.getExpiresIn())*1000,tokenResponse.getRefreshToken());
            // The session is saved through sessionManager, so later reads of the stored token get
            // the refreshed one.
            fragment.sessionManager.saveToken(fragment.session);
            // Called after the new session is in place on the fragment and saved.
            fragment.initClients();
            // Reset runs before the service is recreated from getClient.
            ApiClient.reset();
            // apiService is recreated after the reset, so the category, typology and product loads
            // below use the rebuilt client.
            fragment.apiService = ApiClient.getClient(fragment.context).create(ApiInterface.class);
            ((MainActivity)fragment.context).loadCategories();
            // With no typologies yet, those load first; otherwise products reload.
            if (fragment.typologies.size()==0)
                fragment.loadTypologies();
            else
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
}
