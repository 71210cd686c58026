/*
 * Asks the user to confirm logging out of MainActivity. It builds a titleless, styled dialog from
 * dialog_logout. Its cerrar button only dismisses, and its aceptar button goes to
 * LogoutConfirmListener, which does the logout. Then it shows the dialog and closes the drawer.
 */
package app.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.r1ddl3.libreravirtual.R;

public final class LogoutClickListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        MainActivity activity = mainActivity;
        final Dialog dialog = new Dialog(activity.context);
        // It must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);
        // The window background and animation style are set before show, so the first appearance
        // already uses them.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation;
        ((Button) dialog.findViewById(R.id.cerrar)).setOnClickListener(new DialogDismissListener(dialog));
        ((Button) dialog.findViewById(R.id.aceptar)).setOnClickListener(new LogoutConfirmListener(activity, dialog));
        // The dialog is shown before closeDrawer is called with Gravity.START.
        dialog.show();
        activity.drawerLayout.closeDrawer(Gravity.START, true);
    }

    public LogoutClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
