/*
 * Returns MainActivity to the product list. It loads categories if none are held yet, shows a
 * fresh ProductsFragment tagged inicio and closes the drawer with an animation.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.ProductsFragment;

public final class HomeClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        activity.loadCategoriesIfEmpty();
        activity.showFragment(new ProductsFragment(), "inicio");
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public HomeClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
