/*
 * Builds and shows a new logout confirmation dialog on every click, using the bg_dialog background
 * and the animation style. The close button only dismisses it. The accept button gets a
 * LogoutConfirmListener that holds the fragment, the four text views and this dialog, so that
 * listener can both log out and close it.
 */
package app.cart;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cu.citmatel.r1ddl3.libreravirtual.R;

/**
 * Opens a logout confirmation dialog; the four text views are passed through to
 * LogoutConfirmListener, which runs only on confirm.
 */
public final class LogoutClickListener implements View.OnClickListener {

    public final ProfileFragment fragment;
    public final TextView registerText;
    public final TextView loginText;
    public final TextView profileText;
    public final TextView logoutText;


    public LogoutClickListener(
      ProfileFragment fragment,
      TextView registerText,
      TextView loginText,
      TextView profileText,
      TextView logoutText
    ) {
        this.fragment = fragment;
        this.registerText = registerText;
        this.loginText = loginText;
        this.profileText = profileText;
        this.logoutText = logoutText;
    }


    @Override
    public final void onClick(View v) {
        // A new Dialog is made per click and bound to the fragment's context; nothing is kept
        // between clicks.
        final Dialog dialog = new Dialog(fragment.context);
        dialog.requestWindowFeature(
          Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(
          R.drawable.bg_dialog);
        // Set on the window attributes before show(), so the dialog uses this animation style when
        // it appears.
        window.getAttributes().windowAnimations =
          R.style.animation;
        Button closeButton = dialog.findViewById(R.id.cerrar);
        closeButton.setOnClickListener(new DismissDialogListener(dialog));
        Button sendButton = dialog.findViewById(R.id.aceptar);
        sendButton.setOnClickListener(
          new LogoutConfirmListener(
            fragment,
            registerText,
            loginText,
            profileText,
            logoutText,
            dialog
          )
        );
        dialog.show();
    }
}
