/*
 * Handles the drawer's account entry in MainActivity. It makes sure categories are loaded, then
 * shows a login screen when no user is logged in, or the profile screen otherwise, and closes the
 * drawer.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;

import cu.citmatel.libreravirtual.MainActivity;

import app.network.model.User;
import app.cart.LoginFragment;
import app.cart.ProfileFragment;

public final class AccountClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        // Runs before the fragment swap, whatever the login state.
        activity.loadCategoriesIfEmpty();
        // Only a stored user whose logged-in flag is set counts here.
        User user = activity.tokenStore.getLoggedUser();
        Fragment fragment;
        String tag;
        if (user == null) {
            fragment = new LoginFragment();
            tag = "login";
        } else {
            fragment = new ProfileFragment();
            tag = "perfil";
        }
        // The tag chosen above goes into showFragment together with the fragment.
        activity.showFragment(fragment, tag);
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public AccountClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
