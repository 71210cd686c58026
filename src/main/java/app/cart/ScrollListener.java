/*
 * Toggles ProductsFragment's scroll-to-top button as its NestedScrollView scrolls. The fragment's
 * scrollTopShown flag records whether the button is currently shown.
 */
package app.cart;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public class ScrollListener
  implements NestedScrollView.OnScrollChangeListener {

    public final ProductsFragment fragment;

    public ScrollListener(ProductsFragment fragment) {
        this.fragment = fragment;
    }


    // Shows the scroll-to-top button once the page is scrolled far enough down.
    @Override
    public void onScrollChange(
      NestedScrollView v,
      int scrollX,
      int scrollY,
      int oldScrollX,
      int oldScrollY
    ) {
        // The threshold is in pixels: scrollY 4001 shows the button, and 4000 or less hides it.
        // The flag limits visibility changes to one per crossing.
        if (scrollY > 4000) {
            if (!fragment.scrollTopShown) {
                fragment.scrollTopButton.setVisibility(View.VISIBLE);
                fragment.scrollTopShown = true;
            }
        } else {
            if (fragment.scrollTopShown) {
                fragment.scrollTopButton.setVisibility(View.INVISIBLE);
                fragment.scrollTopShown = false;
            }
        }
    }
}
