/*
 * Validates the add-recipient dialog's eight text fields and, when all of them pass, saves a new
 * Recipient for the current user to the local database and adds it to the cart fragment's
 * recipient list. Fields are checked one at a time in form order, and only the first failing one
 * gets an error, so the dialog stays open until every field passes. On success the fragment's list
 * and spinner adapter are updated and the dialog is dismissed.
 */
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

public final class AddRecipientClickListener implements View.OnClickListener {
    /**
     * Cart fragment whose db, listdestinos, customAdapter and context are used when a recipient is
     * saved.
     */
    public final CartFragment fragment;
    public final TextInputEditText nameInput;
    public final TextInputEditText countryInput;
    public final TextInputEditText regionInput;
    public final TextInputEditText stateInput;
    public final TextInputEditText cityInput;
    public final TextInputEditText addressInput;
    public final TextInputEditText postalCodeInput;
    public final TextInputEditText phoneInput;
    /**
     * Owner of the new recipient; only its id is read, and only on a successful click.
     */
    public final User user;
    public final Dialog dialog;

    public AddRecipientClickListener(CartFragment fragment, TextInputEditText nameInput, TextInputEditText countryInput, TextInputEditText regionInput, TextInputEditText stateInput, TextInputEditText cityInput, TextInputEditText addressInput, TextInputEditText postalCodeInput, TextInputEditText phoneInput, User user, Dialog dialog) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.countryInput = countryInput;
        this.regionInput = regionInput;
        this.stateInput = stateInput;
        this.cityInput = cityInput;
        this.addressInput = addressInput;
        this.postalCodeInput = postalCodeInput;
        this.phoneInput = phoneInput;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Errors left from an earlier click are cleared first, so only the field that fails this
        // time shows one.
        nameInput.setError(null);
        countryInput.setError(null);
        regionInput.setError(null);
        stateInput.setError(null);
        cityInput.setError(null);
        addressInput.setError(null);
        postalCodeInput.setError(null);
        phoneInput.setError(null);
        String name = nameInput.getText().toString();
        String country = countryInput.getText().toString();
        String region = regionInput.getText().toString();
        String state = stateInput.getText().toString();
        String city = cityInput.getText().toString();
        String address = addressInput.getText().toString();
        String postalCode = postalCodeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        // A field fails when it is empty or when its first character is a space; the emptiness
        // test short-circuits, so toCharArray()[0] is never read on an empty string. Example: name
        // "Ana" and country " Cuba" flags only the country, and the later fields are not checked.
        if (TextUtils.isEmpty(name) || name.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, nameInput);
        } else if (TextUtils.isEmpty(country) || country.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, countryInput);
        } else if (TextUtils.isEmpty(region) || region.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, regionInput);
        } else if (TextUtils.isEmpty(state) || state.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, stateInput);
        } else if (TextUtils.isEmpty(city) || city.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, cityInput);
        } else if (TextUtils.isEmpty(address) || address.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, addressInput);
        } else if (TextUtils.isEmpty(postalCode) || postalCode.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, postalCodeInput);
        } else if (TextUtils.isEmpty(phone) || phone.toCharArray()[0] == ' ') {
            FieldErrorHelper.showError(fragment, R.string.error_field_required, phoneInput);
        } else {
            // Arguments follow the form's order: name, country, region, state, city, address,
            // postal code, phone.
            Recipient recipient = new Recipient(name,
                    country,
                    region,
                    state,
                    city,
                    address,
                    postalCode,
                    phone);
            recipient.setUserId(user.getId());
            // The id is read back after the insert, so insertDestination must run before
            // maxDestinationId.
            fragment.db.insertDestination(recipient);
            recipient.setId(fragment.db.maxDestinationId());

            // SendOrderClickListener reads listdestinos by spinner position, and customAdapter is
            // that spinner's adapter, so the new recipient becomes selectable once the data set
            // change is signalled.
            fragment.listdestinos.add(recipient);
            fragment.customAdapter.notifyDataSetChanged();

            UiUtils.showMessage(fragment.context, "Destinatario agregado.");
            dialog.dismiss();
        }
    }
}
