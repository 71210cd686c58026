/*
 * Static helper that creates a Toast and shows it with the short duration in a single call.
 */
package lib.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class UiUtils {

    /**
     * Shows the text in a short Toast.
     */
    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
