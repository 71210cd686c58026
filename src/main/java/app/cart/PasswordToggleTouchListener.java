package app.cart;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cu.citmatel.r1ddl3.libreravirtual.R;

/**
 * Toggles the password field between shown and hidden text when its right-hand drawable is
 * tapped.
 */
public final class PasswordToggleTouchListener implements View.OnTouchListener {
    public final EditText passwordInput;

    public PasswordToggleTouchListener(EditText passwordInput) {
        this.passwordInput = passwordInput;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        EditText editText = this.passwordInput;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touch on the right-hand drawable toggles password visibility
            if (event.getRawX() >= editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width()) {
                int inputType = editText.getInputType();
                int icon;
                if (inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // Shown text is hidden again; any other input type switches to shown.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    icon = R.drawable.ic_visibility_on;
                } else {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    icon = R.drawable.ic_visibility_off;
                }
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
                // Puts the cursor at the end of the text after the type change.
                editText.setSelection(editText.getText().length());
            }
            // Returns false so the EditText still handles the touch itself.
            return false;
        }
        return false;
    }
}
