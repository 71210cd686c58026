/*
 * Click handler that sends InfoActivity through its normal back handling, the same as pressing the
 * system back key.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.InfoActivity;

public final class BackClickListener implements View.OnClickListener {
    public final InfoActivity activity;

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }

    public BackClickListener(InfoActivity activity) {
        this.activity = activity;
    }
}
