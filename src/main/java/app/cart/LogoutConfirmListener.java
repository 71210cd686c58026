/*
 * Confirms logout: marks the profile as logged out and saves it, sets the drawer entries back to
 * their logged-out state, replaces the content with a new ProductsFragment and closes the dialog.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cu.citmatel.r1ddl3.libreravirtual.R;

/**
 * Logs the profile out, resets the drawer entries and returns to the product list.
 */
public final class LogoutConfirmListener implements View.OnClickListener {

    public final ProfileFragment fragment;
    /**
     * Drawer entries passed in by the caller. This listener changes only their visibility and
     * text.
     */
    public final TextView registerText, loginText, profileText, logoutText;
    public final Dialog dialog;

    public LogoutConfirmListener(ProfileFragment fragment, TextView registerText, TextView loginText, TextView profileText, TextView logoutText, Dialog dialog) {
        this.fragment = fragment;
        this.registerText = registerText;
        this.loginText = loginText;
        this.profileText = profileText;
        this.logoutText = logoutText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The logged-out flag is saved before navigating, so the persisted user matches the
        // drawer.
        fragment.profile.setLoggedIn(false);
        fragment.store.saveUser(fragment.profile);

        registerText.setVisibility(View.VISIBLE);
        loginText.setText(R.string.login);
        profileText.setVisibility(View.GONE);
        logoutText.setVisibility(View.GONE);

        FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        // A fresh ProductsFragment replaces the content frame and rebuilds its drawer state from
        // the stored user.
        transaction.replace(R.id.content_frame, new ProductsFragment(), null);
        // commit schedules the replacement rather than running it at once, so the dialog is
        // dismissed before the new fragment is attached.
        transaction.commit();
        dialog.dismiss();
    }
}
