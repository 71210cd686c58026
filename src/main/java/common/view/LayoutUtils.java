/*
 * Static helper that takes the inflater from the owner view's context, so the row gets that
 * context's theme. With attach false, root only supplies the layout params and the view comes back
 * unattached.
 */
package common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row inflation for the list adapters.
 */
public class LayoutUtils {

    /**
     * Inflates the layout with the inflater of the owner view's context, into root when attach is
     * true.
     */
    public static View inflate(View owner, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(owner.getContext()).inflate(layout, root, attach);
    }
}
