/*
 * Completes a confirmed logout. It clears the stored user's logged-in flag, switches the drawer
 * entries back to their logged-out state, shows the product list and closes the confirmation
 * dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.network.model.User;
import app.cart.ProductsFragment;

public final class LogoutConfirmListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final Dialog dialog;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        Dialog dialog = this.dialog;
        // A logged-in user must be stored, or this throws; it is kept and saved back with only the
        // logged-in flag cleared.
        User user = activity.tokenStore.getLoggedUser();
        user.setLoggedIn(false);
        activity.tokenStore.saveUser(user);
        // Register becomes visible, logout and descargas are hidden, and the login entry gets its
        // login text back.
        activity.registrarseView.setVisibility(View.VISIBLE);
        activity.logoutView.setVisibility(View.GONE);
        activity.loginView.setText(R.string.login);
        activity.descargasView.setVisibility(View.GONE);
        // A null tag is passed here, unlike the drawer handlers, which tag their fragments.
        activity.showFragment(new ProductsFragment(), null);
        dialog.dismiss();
    }

    public LogoutConfirmListener(MainActivity mainActivity, Dialog dialog) {
        this.mainActivity = mainActivity;
        this.dialog = dialog;
    }
}
