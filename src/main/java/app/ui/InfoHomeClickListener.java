/*
 * Click handler that shows a new CartFragment in MainActivity under the tag inicio; unlike the
 * drawer handlers, it leaves the drawer alone.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.CartFragment;

public class InfoHomeClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public InfoHomeClickListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.showFragment(new CartFragment(), "inicio");
    }
}
