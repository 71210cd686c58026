/*
 * Receives a refreshed token during login, stores it on the LoginFragment and through its session
 * helper, then repeats doLogin with the email and password it was built with. A failure or an
 * error status only shows a connection message.
 */
package app.cart;

import java.util.Date;

import app.network.model.Session;
import app.network.model.TokenResponse;

import lib.ui.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetryLoginCallback implements Callback<TokenResponse> {

    public final LoginFragment fragment;
    public final String email;
    public final String password;

    public RetryLoginCallback(
      LoginFragment fragment,
      String email,
      String password
    ) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
    }


    @Override
    public void onResponse(
      Call<TokenResponse> call,
      Response<TokenResponse> response
    ) {
        // Dismissed first on every response; a successful refresh calls doLogin, which shows the
        // dialog again for the login request.
        fragment.loadingDialog.dismiss();
        if (response.isSuccessful()) {
            TokenResponse body = response.body();
            // expires_in is in seconds, so "3600" gives now plus 3,600,000 ms. parseLong makes the
            // product a long, so it cannot overflow int.
            fragment.token = new Session(
              body.getAccessToken(),
              new Date().getTime()
              + (Long.parseLong(body.getExpiresIn()) * 1000),
              body.getRefreshToken()
            );
            fragment.session.saveToken(fragment.token);
            LoginFragment.doLogin(fragment, email, password);
        } else {
            UiUtils.showMessage(fragment.context, "Error de conexión.");
        }
    }


    @Override
    public void onFailure(
      Call<TokenResponse> call,
      Throwable t
    ) {
        UiUtils.showMessage(fragment.context, "Error de conexión.");
        fragment.loadingDialog.dismiss();
    }
}
