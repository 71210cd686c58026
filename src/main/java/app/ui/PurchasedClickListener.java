/*
 * Shows the downloads screen under the tag comprados from MainActivity's drawer and closes the
 * drawer; it skips the category load that home, account and register trigger.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

import app.cart.DownloadsFragment;

public final class PurchasedClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        activity.showFragment(new DownloadsFragment(), "comprados");
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public PurchasedClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
