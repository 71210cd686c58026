package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Shows or hides CategoryProductsFragment's top button. topButtonShown tells whether it is shown.
 */
public final class ScrollVisibilityListener implements NestedScrollView.OnScrollChangeListener {
    public final CategoryProductsFragment fragment;

    public ScrollVisibilityListener(CategoryProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Show the top button only once the view is scrolled past 4000 px
        if (scrollY > 4000) {
            // Already shown, so nothing is set again while scrolling past 4000.
            if (fragment.topButtonShown) {
                return;
            }
            fragment.topButton.setVisibility(View.VISIBLE);
            fragment.topButtonShown = true;
            return;
        }

        if (fragment.topButtonShown) {
            // INVISIBLE keeps the button's layout space, so nothing shifts.
            fragment.topButton.setVisibility(View.INVISIBLE);
            fragment.topButtonShown = false;
        }
    }
}
