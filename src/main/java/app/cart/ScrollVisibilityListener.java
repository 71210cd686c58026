package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Shows or hides ProductsFragment2's top button. isLoading acts as the "button shown" flag.
 */
public final class ScrollVisibilityListener implements NestedScrollView.OnScrollChangeListener {
    public final ProductsFragment2 fragment;

    public ScrollVisibilityListener(ProductsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ProductsFragment2 fragment = this.fragment;

        // Show the top button only once the view is scrolled past 4000 px
        if (scrollY > 4000) {
            // Already shown, so nothing is set again while scrolling past 4000.
            if (fragment.isLoading) {
                return;
            }
            fragment.topButton.setVisibility(View.VISIBLE);
            fragment.isLoading = true;
            return;
        }

        if (fragment.isLoading) {
            // INVISIBLE keeps the button's layout space, so nothing shifts.
            fragment.topButton.setVisibility(View.INVISIBLE);
            fragment.isLoading = false;
        }
    }
}
