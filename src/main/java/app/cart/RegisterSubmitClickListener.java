/*
 * Checks the registration form on each click and either passes the three field values to
 * RegisterFragment.register or marks the first field that fails. The inputs are read at click
 * time, so edits made after the listener was built are seen. A failing field gets the fragment's
 * error text and the focus. The user therefore sees one problem at a time, checked in the order
 * username, email, password.
 */
package app.cart;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

/**
 * Validates the registration form and calls register.
 */
public final class RegisterSubmitClickListener implements View.OnClickListener {
    public final RegisterFragment fragment;
    public final EditText usernameInput;
    public final EditText emailInput;
    public final EditText passwordInput;

    public RegisterSubmitClickListener(RegisterFragment fragment, EditText usernameInput, EditText emailInput, EditText passwordInput) {
        this.fragment = fragment;
        this.usernameInput = usernameInput;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(View view) {
        // Each click copies the fields into locals and then reads the current text of every input,
        // even when an earlier check already fails.
        RegisterFragment fragment = this.fragment;
        EditText usernameInput = this.usernameInput;
        EditText emailInput = this.emailInput;
        EditText passwordInput = this.passwordInput;
        View focusView;
        String resultMsg;
        String username = usernameInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Only one field is flagged per click: username first, then email.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(fragment.getMessage(R.string.error_field_required));
            focusView = usernameInput;
            focusView.requestFocus();
        } else {
            // An empty email gets the required-field message. A non-empty one that fails the
            // address pattern gets the email-format message.
            if (TextUtils.isEmpty(email)) {
                resultMsg = fragment.getMessage(R.string.error_field_required);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                resultMsg = fragment.getMessage(R.string.error_email);
            } else {
                // The password must be longer than 6 characters: "abcdef" (6) is refused, while
                // "abcdefg" (7) goes on to register and nothing is marked.
                if (!TextUtils.isEmpty(password) && password.length() > 6) {
                    fragment.register(username, email, password);
                    return;
                }
                passwordInput.setError(fragment.getMessage(R.string.error_invalid_password));
                passwordInput.requestFocus();
                return;
            }
            emailInput.setError(resultMsg);
            focusView = emailInput;
            focusView.requestFocus();
        }
    }
}
