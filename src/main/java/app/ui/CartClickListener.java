/*
 * Shows the cart from MainActivity's drawer and then closes the drawer; unlike the home, account
 * and register entries, it does not load categories first.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.CartFragment;

public final class CartClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        // Shows the cart under tag "carro", then calls closeDrawer with Gravity.START.
        activity.showFragment(new CartFragment(), "carro");
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public CartClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
