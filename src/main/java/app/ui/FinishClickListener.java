/*
 * Click handler that finishes MainActivity, closing that screen.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.MainActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        this.mainActivity.finish();
    }

    public FinishClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
