/*
 * Each click builds and shows a new add-recipient dialog from its layout. The dialog's eight input
 * fields and the dialog itself go to AddProfileRecipientClickListener, which validates and saves
 * when accept is pressed. The close button gets a DismissClickListener bound to the same dialog.
 * Nothing is kept between clicks, so every dialog has its own views and listeners.
 */
package app.cart;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

import java.util.Objects;

/**
 * Opens a new add-recipient dialog on each click. Its eight input fields and the dialog go to
 * AddProfileRecipientClickListener when accept is pressed.
 */
public final class AddProfileDestinationListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        ProfileFragment profileFragment = fragment;
        // Fails at once with a NullPointerException if the listener was built with a null
        // fragment.
        Objects.requireNonNull(profileFragment);
        // Uses the full-width dialog style and the fragment's stored context.
        final Dialog addDialog = new Dialog(profileFragment.context, R.style.dialog_full_width);
        // The title feature has to be requested before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addDialog.setContentView(R.layout.dialog_add_dest);
        // A transparent window background means only the layout's own drawing shows, without the
        // default dialog window background.
        addDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = addDialog.getWindow().getAttributes();
        // The window animation is set before show, so it already applies when the dialog first
        // appears.
        wlp.windowAnimations = R.style.animation;
        // The fields are read only when accept is pressed, not here.
        TextInputEditText nameText = (TextInputEditText)addDialog.findViewById(R.id.nombre);
        TextInputEditText countryText = (TextInputEditText)addDialog.findViewById(R.id.pais);
        TextInputEditText regionText = (TextInputEditText)addDialog.findViewById(R.id.region);
        TextInputEditText stateText = (TextInputEditText)addDialog.findViewById(R.id.estado);
        TextInputEditText cityText = (TextInputEditText)addDialog.findViewById(R.id.ciudad);
        TextInputEditText addressText = (TextInputEditText)addDialog.findViewById(R.id.direccion);
        TextInputEditText codeText = (TextInputEditText)addDialog.findViewById(R.id.codigo);
        TextInputEditText phoneText = (TextInputEditText)addDialog.findViewById(R.id.telefono);
        ((Button)addDialog.findViewById(R.id.cerrar)).setOnClickListener(new DismissClickListener(addDialog));
        ((Button)addDialog.findViewById(R.id.aceptar)).setOnClickListener(new AddProfileRecipientClickListener(profileFragment, nameText, countryText, regionText, stateText, cityText, addressText, codeText, phoneText, addDialog));
        addDialog.show();
    }

    /**
     * The fragment supplies the context here and the store, profile, list and adapter that the
     * accept handler updates.
     */
    public final ProfileFragment fragment;

    public AddProfileDestinationListener(ProfileFragment fragment)
    {
        this.fragment = fragment;
    }
}
