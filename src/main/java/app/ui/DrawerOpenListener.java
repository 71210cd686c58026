/*
 * Opens MainActivity's navigation drawer from the start edge when its view is clicked.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import cu.citmatel.libreravirtual.MainActivity;

public final class DrawerOpenListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        DrawerLayout layout = mainActivity.drawerLayout;
        // The true flag makes the drawer slide open with an animation instead of appearing at
        // once.
        layout.openDrawer(Gravity.START, true);
    }

    public DrawerOpenListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
