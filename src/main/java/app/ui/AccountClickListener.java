package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import cu.citmatel.libreravirtual.MainActivity;

import app.ui.api.model.User;
import app.cart.LoginFragment;
import app.cart.ProfileFragment;

public final class AccountClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        activity.loadCategoriesIfEmpty();
        // Only whether a stored user exists matters here; its logged-in flag is not checked.
        User user = activity.tokenStore.getUser();
        Fragment fragment;
        String tag;
        if (user == null) {
            fragment = new LoginFragment();
            tag = "login";
        } else {
            fragment = new ProfileFragment();
            tag = "perfil";
        }
        // Both branches then pass through the same show-and-drawer steps.
        activity.showFragment(fragment, tag);
        activity.drawerLayout.b(8388611, true);
    }

    public AccountClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
