/*
 * Click handler that routes a tap on its view into PasarelaActivity's own back handling, as if the
 * system back key were pressed.
 */
package app.ui;

import android.view.View;

import cu.citmatel.libreravirtual.PasarelaActivity;

public final class PasarelaBackListener implements View.OnClickListener {
    public final PasarelaActivity pasarelaActivity;

    @Override
    public final void onClick(View view) {
        pasarelaActivity.onBackPressed();
    }

    public PasarelaBackListener(PasarelaActivity pasarelaActivity) {
        this.pasarelaActivity = pasarelaActivity;
    }
}
