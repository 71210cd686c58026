package app.cart;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

import app.network.model.Recipient;

import common.util.FieldErrorHelper;

import lib.ui.UiUtils;

/**
 * Validates the new-recipient dialog. When every field passes, it stores the recipient and appends
 * it to the profile's list.
 */
public final class AddProfileRecipientClickListener implements View.OnClickListener {

    public final ProfileFragment fragment;
    public final TextInputEditText nameField, lastNameField, idField, phoneField, emailField, addressField, cityField, zipField;
    public final Dialog dialog;

    public AddProfileRecipientClickListener(ProfileFragment fragment, TextInputEditText nameField, TextInputEditText lastNameField, TextInputEditText idField, TextInputEditText phoneField, TextInputEditText emailField, TextInputEditText addressField, TextInputEditText cityField, TextInputEditText zipField, Dialog dialog) {
        this.fragment = fragment;
        this.nameField = nameField;
        this.lastNameField = lastNameField;
        this.idField = idField;
        this.phoneField = phoneField;
        this.emailField = emailField;
        this.addressField = addressField;
        this.cityField = cityField;
        this.zipField = zipField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        // Old errors are cleared first, so only the field failing this check shows one.
        nameField.setError(null);
        lastNameField.setError(null);
        idField.setError(null);
        phoneField.setError(null);
        emailField.setError(null);
        addressField.setError(null);
        cityField.setError(null);
        zipField.setError(null);

        // Values are checked as typed, without trimming.
        String name = nameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String id = idField.getText().toString();
        String phone = phoneField.getText().toString();
        String email = emailField.getText().toString();
        String address = addressField.getText().toString();
        String city = cityField.getText().toString();
        String zip = zipField.getText().toString();

        // Every field is required and must not start with a space
        if (TextUtils.isEmpty(name) || name.toCharArray()[0] == ' ')
            FieldErrorHelper.showError(fragment, R.string.error_field_required, nameField);
        else {
            // Fields are checked in dialog order and checking stops at the first failure. isEmpty
            // short-circuits, so index 0 is read only on non-empty text. Only the first character
            // counts: " a" fails, "a " passes.
            if (TextUtils.isEmpty(lastName) || lastName.toCharArray()[0] == ' ')
                FieldErrorHelper.showError(fragment, R.string.error_field_required,lastNameField);
            else {
                if (TextUtils.isEmpty(id) || id.toCharArray()[0] == ' ')
                    FieldErrorHelper.showError(fragment, R.string.error_field_required,idField);
                else {
                    if (TextUtils.isEmpty(phone) || phone.toCharArray()[0] == ' ')
                        FieldErrorHelper.showError(fragment, R.string.error_field_required,phoneField);
                    else {
                        if (TextUtils.isEmpty(email) || email.toCharArray()[0] == ' ')
                            FieldErrorHelper.showError(fragment, R.string.error_field_required,emailField);
                        else {
                            if (TextUtils.isEmpty(address) || address.toCharArray()[0] == ' ')
                                FieldErrorHelper.showError(fragment, R.string.error_field_required,addressField);
                            else {
                                if (TextUtils.isEmpty(city) || city.toCharArray()[0] == ' ')
                                    FieldErrorHelper.showError(fragment, R.string.error_field_required,cityField);
                                else {
                                    if (TextUtils.isEmpty(zip) || zip.toCharArray()[0] == ' ')
                                        FieldErrorHelper.showError(fragment, R.string.error_field_required,zipField);
                                    else {
                                        // Reached only when all eight fields pass.
                                        Recipient destination = new Recipient(name,lastName,id,phone,email,address,city,zip);
                                        destination.setUserId(fragment.profile.getId());
                                        fragment.store.insertDestination(destination);
                                        // The inserted row's id is read back as the store's
                                        // highest destination id.
                                        destination.setId(fragment.store.maxDestinationId());
                                        fragment.recipients.add(destination);
                                        // Appended at the end, so the inserted position is size -
                                        // 1; a third recipient notifies position 2.
                                        fragment.adapter.notifyItemInserted(fragment.recipients.size()-1);
                                        UiUtils.showMessage(fragment.context,"Destinatario agregado.");
                                        // The dialog stays open after any validation error and
                                        // closes only here.
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
