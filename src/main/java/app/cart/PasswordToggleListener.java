/*
 * Switches a password field between hidden and visible when the user presses its right-hand
 * compound drawable, and swaps the icon to match. The touch is never consumed, so the field's
 * normal touch handling still runs.
 */
package app.cart;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

public final class PasswordToggleListener implements View.OnTouchListener {
    public final EditText passwordField;

    public PasswordToggleListener(final EditText passwordField) {
        this.passwordField = passwordField;
    }

    @Override public final boolean onTouch(final View v, final MotionEvent event) {
        final EditText passwordField = this.passwordField;
        // A press counts only on ACTION_DOWN with raw x at or beyond the right edge minus the
        // drawable width: with getRight 600 and a 48-pixel icon, that means x of 552 or more.
        if (!(event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[2]
                                                                                               .getBounds()
                                                                                               .width()))) {
            return false;
        }
        final int currentInputType = passwordField.getInputType();
        // Only the exact visible-password type is treated as visible; any other type switches to
        // visible.
        if (currentInputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                       | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_on, 0);
        } else {
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0);
        }
        // Changing the input type can move the cursor, so it is put back at the end of the text.
        passwordField.setSelection(passwordField.getText().length());
        return false;
    }
}
