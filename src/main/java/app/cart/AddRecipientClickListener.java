package app.cart;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import common.util.FieldErrorHelper;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.network.model.Recipient;
import app.network.model.User;

import lib.ui.UiUtils;

/**
 * Validates the new-recipient dialog, then stores the recipient and adds it to the cart screen's
 * list.
 */
public final class AddRecipientClickListener implements View.OnClickListener {
    public final CartFragment fragment;
    public final TextInputEditText firstNameInput;
    public final TextInputEditText lastNameInput;
    public final TextInputEditText phoneInput;
    public final TextInputEditText addressInput;
    public final TextInputEditText cityInput;
    public final TextInputEditText stateInput;
    public final TextInputEditText zipInput;
    public final TextInputEditText countryInput;
    public final User user;
    public final Dialog dialog;

    public AddRecipientClickListener(CartFragment fragment, TextInputEditText firstNameInput, TextInputEditText lastNameInput, TextInputEditText phoneInput, TextInputEditText addressInput, TextInputEditText cityInput, TextInputEditText stateInput, TextInputEditText zipInput, TextInputEditText countryInput, User user, Dialog dialog) {
        this.fragment = fragment;
        this.firstNameInput = firstNameInput;
        this.lastNameInput = lastNameInput;
        this.phoneInput = phoneInput;
        this.addressInput = addressInput;
        this.cityInput = cityInput;
        this.stateInput = stateInput;
        this.zipInput = zipInput;
        this.countryInput = countryInput;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        CartFragment fragment = this.fragment;
        TextInputEditText firstNameInput = this.firstNameInput;
        TextInputEditText lastNameInput = this.lastNameInput;
        TextInputEditText phoneInput = this.phoneInput;
        TextInputEditText addressInput = this.addressInput;
        TextInputEditText cityInput = this.cityInput;
        TextInputEditText stateInput = this.stateInput;
        TextInputEditText zipInput = this.zipInput;
        TextInputEditText countryInput = this.countryInput;
        User user = this.user;
        Dialog dialog = this.dialog;

        // Errors from an earlier attempt are cleared first, so only the current failure is marked.
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        phoneInput.setError(null);
        addressInput.setError(null);
        cityInput.setError(null);
        stateInput.setError(null);
        zipInput.setError(null);
        countryInput.setError(null);
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String address = addressInput.getText().toString();
        String city = cityInput.getText().toString();
        String state = stateInput.getText().toString();
        String zip = zipInput.getText().toString();
        String country = countryInput.getText().toString();
        // Fields are checked in this order and only the first failing one gets an error. A value
        // that is empty or starts with a space fails: " Ana" fails, "Ana " passes. The dialog
        // stays open on failure.
        if (TextUtils.isEmpty(firstName) || firstName.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, firstNameInput);
        } else if (TextUtils.isEmpty(lastName) || lastName.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, lastNameInput);
        } else if (TextUtils.isEmpty(phone) || phone.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, phoneInput);
        } else if (TextUtils.isEmpty(address) || address.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, addressInput);
        } else if (TextUtils.isEmpty(city) || city.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, cityInput);
        } else if (TextUtils.isEmpty(state) || state.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, stateInput);
        } else if (TextUtils.isEmpty(zip) || zip.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, zipInput);
        } else if (TextUtils.isEmpty(country) || country.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, countryInput);
        } else {
            Recipient recipient = new Recipient(firstName,
                    lastName,
                    phone,
                    address,
                    city,
                    state,
                    zip,
                    country);
            recipient.setUserId(user.getId());
            // The id is read back after the insert, so insertDestination must run before
            // maxDestinationId.
            fragment.db.insertDestination(recipient);
            recipient.setId(fragment.db.maxDestinationId());

            // The in-memory list and the adapter are updated so the spinner shows the new
            // recipient without reloading from the database.
            fragment.listdestinos.add(recipient);
            fragment.customAdapter.notifyDataSetChanged();

            UiUtils.showMessage(fragment.context, "Destinatario agregado.");
            dialog.dismiss();
        }
    }
}
