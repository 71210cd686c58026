/*
 * Scroll listener that toggles the cart's scroll-to-top button against a fixed scroll threshold.
 * It keeps the shared flag in step, so each visibility change happens once per crossing rather
 * than on every scroll event.
 */
package app.cart;

import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

/**
 * Shows or hides the cart's scroll-to-top button. fragment.scrollTopShown tells whether it is
 * shown.
 */
public final class ScrollImageVisibilityListener implements NestedScrollView.OnScrollChangeListener {
    public final CartFragment fragment;
    public final ImageView scrollToTopButton;

    public ScrollImageVisibilityListener(CartFragment fragment, ImageView scrollToTopButton) {
        this.fragment = fragment;
        this.scrollToTopButton = scrollToTopButton;
    }

    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        CartFragment fragment = this.fragment;
        ImageView scrollToTopButton = this.scrollToTopButton;
        // Show the button only once the view is scrolled past 4000 px
        if (scrollY > 4000) {
            // Example: scrollY 4500 with the flag false makes the button visible and sets the
            // flag; a later 4600 returns at once; dropping to 3000 hides the button and clears the
            // flag.
            if (fragment.scrollTopShown) {
                return;
            }
            scrollToTopButton.setVisibility(View.VISIBLE);
            fragment.scrollTopShown = true;
            return;
        }
        if (!fragment.scrollTopShown) {
            return;
        }
        // INVISIBLE hides the button but keeps its layout space.
        scrollToTopButton.setVisibility(View.INVISIBLE);
        fragment.scrollTopShown = false;
    }
}
