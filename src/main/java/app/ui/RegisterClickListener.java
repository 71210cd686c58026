/*
 * Opens the registration screen from the drawer: categories are loaded if still empty, a new
 * RegisterFragment is shown under the tag registro, and the drawer closes.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.RegisterFragment;

public final class RegisterClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        activity.loadCategoriesIfEmpty();
        activity.showFragment(new RegisterFragment(), "registro");
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public RegisterClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
