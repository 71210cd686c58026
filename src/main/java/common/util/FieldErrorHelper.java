/*
 * Static helper that resolves the message, a string resource id, through the fragment, so the
 * fragment must be attached to a context when this is called.
 */
package common.util;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Marks a form field as failing a check.
 */
public class FieldErrorHelper {

    /**
     * Sets the fragment's string resource as the field's error and moves the focus to the field.
     */
    public static void showError(Fragment fragment, int message, EditText field) {
        field.setError(fragment.getString(message));
        field.requestFocus();
    }
}
