/*
 * Handles the server's answer to a login request for LoginFragment. On success with at least one
 * user, it marks the first user logged in and saves it through the fragment's session helper.
 * After a one-second delay it replaces the content frame with ProductsFragment. Every path
 * dismisses the fragment's loading dialog and shows one message.
 */
package app.cart;

import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.network.model.LoginResponse;
import app.network.model.User;

import cu.citmatel.r1ddl3.libreravirtual.R;

import lib.ui.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginCallback implements Callback<LoginResponse> {

    public final LoginFragment fragment;

    public LoginCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onResponse(
      Call<LoginResponse> call,
      Response<LoginResponse> response
    ) {
        if (response.isSuccessful()) {
            LoginResponse body = response.body();
            // A successful response with a null or empty user list means the credentials did not
            // match.
            if (body.getUsers() != null && body.getUsers().size() != 0) {
                // Only the first user in the list is kept.
                User loggedUser = body.getUsers().get(0);
                loggedUser.setLoggedIn(true);
                fragment.session.saveUser(loggedUser);
                UiUtils.showMessage(fragment.context, "Sesión iniciada.");
                fragment.loadingDialog.dismiss();
                // Opens the products screen shortly after the login message.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
                        Fragment products = new ProductsFragment();
                        FragmentTransaction t = manager.beginTransaction();
                        t.replace(R.id.content_frame, products, null);
                        t.commit();
                    }

                }, 1000);
            } else {
                fragment.loadingDialog.dismiss();
                UiUtils.showMessage(fragment.context,
                  "Usuario o contraseña incorrecta.");
            }
        } else {
            // An HTTP error status, as opposed to a network failure, which onFailure handles.
            fragment.loadingDialog.dismiss();
            UiUtils.showMessage(fragment.context, "Inténtelo de nuevo :(.");
        }
    }


    @Override
    public void onFailure(
      Call<LoginResponse> call,
      Throwable t
    ) {
        fragment.loadingDialog.dismiss();
        UiUtils.showMessage(fragment.context, "Error de conexión.");
    }
}
