/*
 * Opens a full-width dialog with no title bar for entering a new shipping recipient when its view
 * is clicked. Each click reads the fragment and user captured at construction and inflates the
 * dialog layout. It then wires two buttons: one dismisses the dialog, and the other hands all
 * eight input fields, the user, the fragment and the dialog itself to AddRecipientClickListener,
 * which handles the accept. The dialog is shown only after both listeners are attached.
 */
package app.cart;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

import app.network.model.User;

public final class AddDestinationListener implements View.OnClickListener {

    public final CartFragment fragment;

    public final User user;

    @Override
    public final void onClick(View view) {
        CartFragment fragment;
        User user;
        fragment = this.fragment;
        user = this.user;

        // The fragment's context field must already be set when a click arrives, since the dialog
        // is built on it with the full-width style.
        Dialog dialog = new Dialog(fragment.context, R.style.dialog_full_width);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_dest);

        // Set the background color to transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set the animations
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation;

        final TextInputEditText nameInput = (TextInputEditText) dialog.findViewById(R.id.nombre);
        final TextInputEditText countryInput = (TextInputEditText) dialog.findViewById(R.id.pais);
        final TextInputEditText regionInput = (TextInputEditText) dialog.findViewById(R.id.region);
        final TextInputEditText stateInput = (TextInputEditText) dialog.findViewById(R.id.estado);
        final TextInputEditText cityInput = (TextInputEditText) dialog.findViewById(R.id.ciudad);
        final TextInputEditText addressInput = (TextInputEditText) dialog.findViewById(R.id.direccion);
        final TextInputEditText codeInput = (TextInputEditText) dialog.findViewById(R.id.codigo);
        final TextInputEditText phoneInput = (TextInputEditText) dialog.findViewById(R.id.telefono);
        Button close = (Button) dialog.findViewById(R.id.cerrar);
        close.setOnClickListener(new DialogDismissListener(dialog));
        Button accept = (Button) dialog.findViewById(R.id.aceptar);
        accept.setOnClickListener(new AddRecipientClickListener(fragment, nameInput, countryInput, regionInput,
                stateInput, cityInput, addressInput, codeInput, phoneInput, user, dialog));
        dialog.show();
    }

    public AddDestinationListener(CartFragment fragment, User user) {
        this.fragment = fragment;
        this.user = user;
    }
}
