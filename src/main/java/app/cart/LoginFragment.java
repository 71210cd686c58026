/*
 * Shows the login form and sends valid credentials to the login API. The form checks the email
 * first, and the password only when the email passes. doLogin shows a loading dialog and logs in
 * at once or, when the token has expired, asks for a new one through RetryLoginCallback, which
 * saves it and calls doLogin again. LoginCallback dismisses the dialog and moves to the products
 * screen on success. The fields here are shared with both callbacks.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.data.local.LibreriaDbHelper;
import app.network.ApiClient;
import app.network.ApiClientHolder;
import app.network.model.Session;
import app.network.model.TokenRequest;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

public class LoginFragment extends Fragment {

    public Context context;
    public ApiInterface api;
    /**
     * Loaded once in onCreateView. RetryLoginCallback replaces it after a refresh so that the
     * repeated doLogin sees the new token.
     */
    public Session token;
    public LibreriaDbHelper session;
    /**
     * Built once here with no title, a transparent background and no cancel, so only the callbacks
     * close it.
     */
    public Dialog loadingDialog;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle args
    ) {
        View view = inflater.inflate(
          R.layout.fragment_login, container, false);
        context = getActivity();
        api = ApiClient.getClient(context).create(ApiInterface.class);
        session = LibreriaDbHelper.getInstance(context);
        token = session.getToken();
        ((SearchView) ((MainActivity) context).findViewById(R.id.search))
          .setVisibility(View.GONE);
        ((MainActivity) context).clearCategorySelection();

        loadingDialog = new Dialog(getContext());
        loadingDialog.requestWindowFeature(
          Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_load);
        loadingDialog.getWindow().setBackgroundDrawable(
          new ColorDrawable(Color.TRANSPARENT)
        );
        loadingDialog.setCancelable(false);

        final EditText emailField = view.findViewById(R.id.correo);
        final EditText passwordField = view.findViewById(R.id.pass);
        // Input starts masked as a password.
        passwordField.setInputType(
          InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        passwordField.setOnTouchListener(
          new PasswordToggleListener(passwordField)
        );
        Button closeButton = view.findViewById(R.id.cerrar);
        closeButton.setOnClickListener(new ReplaceFragmentListener(this));
        Button sendButton = view.findViewById(R.id.aceptar);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set only when a check fails, so focus moves to the field in error.
                EditText focusView = null;
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // The checks run in order and stop at the first failure: empty email, then email
                // format, then empty password. For example, "a@b" passes the first check but fails
                // Patterns.EMAIL_ADDRESS, which needs a dotted domain, so the password is never
                // checked.
                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    focusView = emailField;
                } else if (
                  !Patterns.EMAIL_ADDRESS.matcher(email).matches()
                ) {
                    emailField.setError(getString(R.string.error_email));
                    focusView = emailField;
                } else if (!TextUtils.isEmpty(password)) {
                    // Login runs only when both email checks pass and the password is not empty;
                    // focus is left alone then.
                    doLogin(LoginFragment.this, email, password);
                } else {
                    passwordField.setError(
                      getString(R.string.error_invalid_password));
                    focusView = passwordField;
                }
                if (focusView != null) {
                    focusView.requestFocus();
                }
            }

        });
        return view;
    }

    // Logs in directly, or refreshes an expired token first and then retries the login.
    public static void doLogin(
      final LoginFragment fragment,
      String email,
      String password
    ) {
        // The dialog is shown before either request. Every callback path dismisses it, and a retry
        // shows it again.
        fragment.loadingDialog.show();
        if (!fragment.token.isExpired()) {
            // With a valid token, the login goes out through the api client built in onCreateView.
            fragment.api.postUserLoginApi(email, password
              ).enqueue(new LoginCallback(fragment));
        } else {
            // The refresh uses a separate client from ApiClientHolder. The email and password are
            // carried in RetryLoginCallback for the second attempt.
            ApiInterface tokenApi = ApiClientHolder.getClient(fragment.context)
              .create(ApiInterface.class);
            tokenApi.postToken(
              new TokenRequest(2L, fragment.token.getRefreshToken(),
              fragment.token.getClientId())
              ).enqueue(new RetryLoginCallback(fragment, email, password));
        }
    }

}
