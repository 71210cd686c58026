/*
 * Validates the add-recipient dialog's eight fields in a fixed order and marks only the first one
 * that fails. When all pass, it saves a Recipient for the current profile, sets the id the store
 * just assigned, appends it to the fragment's list and closes the dialog. The fragment's store,
 * profile, recipients list and adapter are shared state that this handler writes to. The fields
 * and the dialog come from AddProfileDestinationListener.
 */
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

    /**
     * The fragment gives the profile id, the store, the in-memory recipients list and its adapter,
     * all updated on success, and the context for messages.
     */
    public final ProfileFragment fragment;
    /**
     * The dialog's inputs, listed in the order they are validated.
     */
    public final TextInputEditText nameField, countryField, regionField, stateField, cityField, addressField, postalCodeField, phoneField;
    /**
     * Dismissed only after a successful save.
     */
    public final Dialog dialog;

    /**
     * The fields are positional, so the caller must pass them as name, country, region, state,
     * city, address, postal code, phone, or values end up in the wrong Recipient slots.
     */
    public AddProfileRecipientClickListener(ProfileFragment fragment, TextInputEditText nameField, TextInputEditText countryField, TextInputEditText regionField, TextInputEditText stateField, TextInputEditText cityField, TextInputEditText addressField, TextInputEditText postalCodeField, TextInputEditText phoneField, Dialog dialog) {
        this.fragment = fragment;
        this.nameField = nameField;
        this.countryField = countryField;
        this.regionField = regionField;
        this.stateField = stateField;
        this.cityField = cityField;
        this.addressField = addressField;
        this.postalCodeField = postalCodeField;
        this.phoneField = phoneField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        // Old errors are cleared first, so only the field failing this check shows one.
        nameField.setError(null);
        countryField.setError(null);
        regionField.setError(null);
        stateField.setError(null);
        cityField.setError(null);
        addressField.setError(null);
        postalCodeField.setError(null);
        phoneField.setError(null);

        // Values are checked as typed, without trimming.
        String name = nameField.getText().toString();
        String country = countryField.getText().toString();
        String region = regionField.getText().toString();
        String state = stateField.getText().toString();
        String city = cityField.getText().toString();
        String address = addressField.getText().toString();
        String postalCode = postalCodeField.getText().toString();
        String phone = phoneField.getText().toString();

        // Every field is required and must not start with a space
        if (TextUtils.isEmpty(name) || name.toCharArray()[0] == ' ')
            FieldErrorHelper.showError(fragment, R.string.error_field_required, nameField);
        else {
            // Fields are checked in dialog order and checking stops at the first failure. isEmpty
            // short-circuits, so index 0 is read only on non-empty text. Only the first character
            // counts: " a" fails, "a " passes.
            if (TextUtils.isEmpty(country) || country.toCharArray()[0] == ' ')
                FieldErrorHelper.showError(fragment, R.string.error_field_required,countryField);
            else {
                // Example: with name "Ana" and a valid country but an empty region, only
                // regionField gets the error, and state through phone are not examined on this
                // click.
                if (TextUtils.isEmpty(region) || region.toCharArray()[0] == ' ')
                    FieldErrorHelper.showError(fragment, R.string.error_field_required,regionField);
                else {
                    if (TextUtils.isEmpty(state) || state.toCharArray()[0] == ' ')
                        FieldErrorHelper.showError(fragment, R.string.error_field_required,stateField);
                    else {
                        if (TextUtils.isEmpty(city) || city.toCharArray()[0] == ' ')
                            FieldErrorHelper.showError(fragment, R.string.error_field_required,cityField);
                        else {
                            if (TextUtils.isEmpty(address) || address.toCharArray()[0] == ' ')
                                FieldErrorHelper.showError(fragment, R.string.error_field_required,addressField);
                            else {
                                if (TextUtils.isEmpty(postalCode) || postalCode.toCharArray()[0] == ' ')
                                    FieldErrorHelper.showError(fragment, R.string.error_field_required,postalCodeField);
                                else {
                                    if (TextUtils.isEmpty(phone) || phone.toCharArray()[0] == ' ')
                                        FieldErrorHelper.showError(fragment, R.string.error_field_required,phoneField);
                                    else {
                                        // Reached only when all eight fields pass.
                                        Recipient destination = new Recipient(name,country,region,state,city,address,postalCode,phone);
                                        // The profile's id is set on the recipient before
                                        // insertion, which ties the recipient to the logged-in
                                        // profile.
                                        destination.setUserId(fragment.profile.getId());
                                        // The row is written to the local store before the
                                        // in-memory list changes, so this handler never adds an
                                        // unsaved entry to the list.
                                        fragment.store.insertDestination(destination);
                                        // The inserted row's id is read back as the store's
                                        // highest destination id.
                                        destination.setId(fragment.store.maxDestinationId());
                                        // The recipient is added after setId, so the list entry
                                        // holds the store's id.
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
