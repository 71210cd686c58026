/*
 * Registration screen. It hides the search box, clears the category selection and wires the form
 * buttons. RegisterSubmitClickListener checks the fields, using getMessage for error text, and
 * then calls register. register posts the new user directly while the stored session is valid.
 * Otherwise it first sends a token request and, on success, saves the new session and calls itself
 * again. Results are reported only as short messages; this fragment does not navigate after
 * registering.
 */
package app.cart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;
import app.network.model.User;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import lib.ui.UiUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration form: RegisterSubmitClickListener checks the fields, then register creates the account,
 * refreshing an expired API token first.
 */
public class RegisterFragment extends Fragment {

    public Context context;
    public ApiInterface api;
    /**
     * The in-memory Session, whose expiry decides the branch in register.
     */
    public Session token;
    /**
     * The local store that supplies and saves the Session, despite its name.
     */
    public LibreriaDbHelper session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.fragment_registro, container, false);
        context = getActivity();
        api = ApiClient.getClient(context).create(ApiInterface.class);
        session = LibreriaDbHelper.getInstance(context);
        // Read once here; register replaces it after a refresh.
        token = session.getToken();
        ((SearchView) ((MainActivity) context).findViewById(R.id.search)).setVisibility(View.GONE);
        ((MainActivity) context).clearCategorySelection();

        EditText nameField = view.findViewById(R.id.nombre);
        EditText emailField = view.findViewById(R.id.email);
        EditText passwordField = view.findViewById(R.id.password);
        // The layout masks it and gives it the eye that PasswordToggleTouchListener switches.
        passwordField.setOnTouchListener(new PasswordToggleTouchListener(passwordField));
        view.findViewById(R.id.registrar).setOnClickListener(
                new RegisterSubmitClickListener(this, nameField, emailField, passwordField));
        view.findViewById(R.id.cerrar).setOnClickListener(new OpenFragmentClickListener(this));
        return view;
    }

    /**
     * The text of a string resource, for the field errors.
     */
    public final String getMessage(int id) {
        return getString(id);
    }

    /**
     * Creates the account, or refreshes an expired token first and then tries again. A taken
     * e-mail is answered with HTTP 409.
     */
    public final void register(final String name, final String email, final String password) {
        // Expiry is checked on the in-memory token field, which a successful refresh replaces
        // before the retry.
        if (!token.isExpired()) {
            api.postUserApi(name, email, password).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // Any 2xx response counts as success; the returned User body is not read.
                    if (response.isSuccessful()) {
                        UiUtils.showMessage(context, "Usuario registrado.");
                    } else if (response.code() == 409) {
                        UiUtils.showMessage(context, "El correo ya está registrado.");
                    } else {
                        UiUtils.showMessage(context, "Inténtelo de nuevo :(.");
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    UiUtils.showMessage(context, "Error de conexión.");
                }
            });
        } else {
            // The token request uses a service from ApiClientHolder, not api.
            ApiInterface tokenApi = ApiClientHolder.getClient(context).create(ApiInterface.class);
            // The request sends the stored session's refresh token and client id.
            tokenApi.postToken(new TokenRequest(2L, token.getRefreshToken(), token.getClientId()))
                    .enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    if (response.isSuccessful()) {
                        TokenResponse body = response.body();
                        // Saved before the retry, which then takes the direct branch.
                        token = new Session(body.getAccessToken(),
                                new Date().getTime() + (Long.parseLong(body.getExpiresIn()) * 1000),
                                body.getTokenType());
                        session.saveToken(token);
                        // The retry uses the same arguments. If the refresh is refused or fails,
                        // register is not called again.
                        register(name, email, password);
                    } else {
                        // A refused refresh is reported with the same message as a connection
                        // failure.
                        UiUtils.showMessage(context, "Error de conexión.");
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    UiUtils.showMessage(context, "Error de conexión.");
                }
            });
        }
    }
}
